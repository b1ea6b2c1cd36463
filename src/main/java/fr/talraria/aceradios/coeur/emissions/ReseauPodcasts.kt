package fr.talraria.aceradios.coeur.emissions

/**
 * Un réseau de podcasts lu dans un flux : un seul flux qui en désigne
 * plusieurs autres par ses `<podcast:remoteItem>`.
 *
 * Le flux est retenu comme réseau s'il déclare `<podcast:medium>publisher`,
 * ou, à défaut, s'il n'a aucun épisode lisible et qu'au moins un de ses
 * membres est suivable.
 */
data class ReseauPodcasts(
    /** Nom du réseau, tel que son flux le donne. */
    val nom: String,
    /** Les podcasts qu'il recommande, dans l'ordre du flux. */
    val membres: List<MembreReseau>,
) {
    /** Titre d'aperçu : nom du réseau + son étendue. */
    val titre: String
        get() = "$nom · réseau de ${membres.size} podcast${if (membres.size > 1) "s" else ""}"

    companion object {
        /**
         * The lookahead requires whitespace, "/" or ">" right after the name, so longer tag names
         * are not matched; group 1 is the attribute text up to the first ">".
         */
        private val REMOTE_ITEM = Regex(
            """<podcast:remoteItem(?=[\s/>])([^>]*)>""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Values may be in double or single quotes; exactly one of groups 2 and 3 holds the value.
         */
        private val ATTRIBUT = Regex("""([A-Za-z_:][-A-Za-z0-9_:.]*)\s*=\s*(?:"([^"]*)"|'([^']*)')""")

        /**
         * Lit le réseau dans un flux, ou null quand le flux n'en est
         * pas un.
         */
        fun lire(xml: String, nomParDefaut: String = "Réseau"): ReseauPodcasts? {
            val membres = membres(xml)
            // A feed with no usable remoteItem is never a network, even if it declares publisher.
            if (membres.isEmpty()) return null
            val medium = AnalyseFlux.balise(xml, "podcast:medium")?.trim()
                ?.equals("publisher", ignoreCase = true) == true
            val autonome = AnalyseFlux.lire(xml).isEmpty() &&
                membres.any { it.suivable }
            if (!medium && !autonome) return null
            val nom = AnalyseFlux.titreFlux(xml) ?: nomParDefaut
            return ReseauPodcasts(nom = nom, membres = membres)
        }

        /**
         * Les membres dans l'ordre du flux, dédoublonnés sur la clé de leur
         * flux (ou, sans flux, de leur guid ou de leur titre).
         */
        private fun membres(xml: String): List<MembreReseau> {
            val vus = HashSet<String>()
            return REMOTE_ITEM.findAll(xml)
                .mapNotNull { membre(attributs(it.groupValues[1])) }
                .filter { vus.add(RemplacementCatalogue.cle(it.flux ?: "?" + (it.guid ?: it.titre))) }
                .toList()
        }

        /**
         * Un item ne recommande un flux que s'il n'est pas lié à un item
         * précis (`itemGuid`).
         */
        private fun membre(a: Map<String, String>): MembreReseau? {
            // An item pointing at one specific episode does not recommend a whole feed.
            if (a["itemguid"]?.isNotBlank() == true) return null
            val flux = EmissionsPerso.adresseFlux(a["feedurl"])
            val guid = a["feedguid"]?.takeIf { it.isNotBlank() }
            if (flux == null && guid == null) return null
            val titre = a["title"]?.takeIf { it.isNotBlank() }
                ?: when {
                    // Sans titre : le domaine de l'adresse, à défaut le guid.
                    flux != null -> flux.substringAfter("://").substringBefore('/')
                    guid != null -> guid
                    else -> ""
                }
            return MembreReseau(
                titre,
                flux,
                guid,
                a["medium"].equals("music", ignoreCase = true),
            )
        }

        private fun attributs(texte: String): Map<String, String> {
            val sortie = LinkedHashMap<String, String>()
            for (m in ATTRIBUT.findAll(texte)) {
                val valeur = m.groupValues[2].ifEmpty { m.groupValues[3] }
                // Names are lowercased so that feedUrl matches "feedurl"; a repeated attribute
                // keeps its last value.
                sortie[m.groupValues[1].lowercase()] = AnalyseFlux.decoder(valeur).trim()
            }
            return sortie
        }

        /**
         * Les cases à cocher : les flux des membres suivables que l'abonné
         * ne suit pas déjà.
         */
        fun acocher(r: ReseauPodcasts, suivis: Set<String>): Set<String> =
            r.membres.filter { it.suivable && !dejaSuivi(it, suivis) }
                .map { it.flux!! }.toSet()

        fun dejaSuivi(m: MembreReseau, suivis: Set<String>): Boolean {
            val flux = m.flux ?: return false  // un remoteItem sans feedUrl n'a pas d'adresse à comparer
            // Both sides go through the same key, so different spellings of one address still
            // match.
            val visees = suivis.map(RemplacementCatalogue::cle)
            return RemplacementCatalogue.cle(flux) in visees
        }

        /** Compte rendu « N suivies, M injoignable(s) » du trousseau. */
        fun compteRendu(suivies: Int, injoignables: Int) = buildString {
            // Zero and one take the singular: "0 suivie", "1 suivie", "2 suivies".
            if (suivies > 1) append("$suivies suivies") else append("$suivies suivie")
            if (injoignables > 0) {
                append(", $injoignables flux injoignable")
                if (injoignables > 1) append("s")
            }
        }
    }
}
