package fr.talraria.aceradios.coeur

/** Où l'on entend ce qu'on a aimé : demandé au site. */
object SurNosRadios {

    /** Le chemin d'appel, les titres joints par des retours à la ligne. */
    fun chemin(titres: List<String>): String =
        "/api/v1/sur-nos-radios.php?titres=" + EncodageUrl.formulaire(titres.joinToString("\n"))

    const val TITRES_MAX = 300

    /**
     * Budget in UTF-8 bytes; each title costs its length plus one for the newline separator.
     */
    const val OCTETS_MAX = 6_000

    /**
     * Les Coups de cœur à demander, du plus récent au plus ancien, dédoublonnés, et s'arrêtant au
     * plafond de titres ou d'octets.
     */
    fun titresDemandes(aimes: List<TitreAime>): List<String> {
        val vus = HashSet<String>()
        val demandes = mutableListOf<String>()
        var octets = 0
        for (aime in aimes.sortedByDescending { it.le }) {
            val titre = TitrePropre.titre(aime.titre).trim()
            // A title holding a newline would split in two once joined, so it is skipped.
            if (titre.isEmpty() || '\n' in titre) continue
            // Deduplicates by normalised key, so the most recent spelling wins.
            if (!vus.add(Normalisation.cleTitre("", titre))) continue
            val porte = titre.toByteArray(Charsets.UTF_8).size + 1
            // Break, not continue: past a cap, older titles are never tried. Example: 20-byte
            // titles cost 21 each; 285 use 5,985 bytes and the next would reach 6,006.
            if (demandes.size >= TITRES_MAX || octets + porte > OCTETS_MAX) break
            demandes += titre
            octets += porte
        }
        return demandes
    }

    /** La réponse lue, ou null quand elle n'est pas un objet JSON. */
    fun lire(texte: String): TitresConnus? {
        val racine = objet(analyser(texte)) ?: return null
        return TitresConnus(
            MurSite.lireCasesDuSite(liste(racine["titres"])),
            MurSite.lireStations(objet(racine["stations"]))
        )
    }

    /** Un Coup de cœur et la case du site où il s'entend. */
    data class Trouve(val aime: TitreAime, val case: CaseMur)

    /** Pour chaque Coup de cœur, la case la plus jouée qui lui correspond, les plus jouées en tête. */
    fun rapprocher(aimes: List<TitreAime>, reponse: TitresConnus): List<Trouve> =
        aimes.mapNotNull { aime ->
            reponse.titres
                .filter { Coeur.meme(aime, it.artiste, it.titre) && it.station.isNotEmpty() }
                .maxByOrNull { it.fois }
                ?.let { Trouve(aime, it) }
        }.sortedByDescending { it.case.fois }

    /** La phrase d'un Coup de cœur qui s'entend ici. */
    fun phrase(c: CaseMur, stations: Map<String, StationMur>): String {
        // Falls back to the raw station id when the map lacks it.
        val nom = stations[c.station]?.nom ?: c.station
        val fois = if (c.fois > 1) "${c.fois} passages" else "1 passage"
        return "sur $nom · $fois en 30 jours"
    }
}
