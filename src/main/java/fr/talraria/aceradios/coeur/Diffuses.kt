package fr.talraria.aceradios.coeur

/** Titres récemment diffusés pour une liste de stations. */
object Diffuses {

    const val CHEMIN = "/api/v1/diffuses.php"
    /**
     * For example, 45 valid distinct ids give three requests of 20, 20 and 5 ids.
     */
    const val MAX_IDS = 20

    /**
     * Commas can never occur in a valid id, so the comma-joined list stays unambiguous.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** URLs à interroger : une requête par paquet de [MAX_IDS] stations, ids valides, dédoublonnés et triés. */
    fun urls(base: String, ids: List<String>, depuis: Long): List<String> =
        ids.filter { ID.matches(it) }.distinct().sorted().chunked(MAX_IDS).map { paquet ->
            base + CHEMIN + "?ids=" + paquet.joinToString(",") + "&depuis=" + depuis
        }

    /**
     * Réponse brute → titres diffusés. Une enveloppe inconnue donne une liste vide ;
     * les entrées sans titre ou dont la station est invalide sont écartées.
     */
    fun lire(texte: String): List<TitreDiffuse> {
        val racine = objet(analyser(texte))
        // A missing or non-list "titres" gives an empty result.
        return liste(racine?.get("titres")).orEmpty().mapNotNull { element ->
            val titre = objet(element)
            val nom = Nettoyage.texte(texte(titre, "titre"))
            val station = texte(titre, "station")?.takeIf { ID.matches(it) }
            if (nom.isEmpty() || station == null) return@mapNotNull null
            // A missing fois counts as one pass; the result always stays between 1 and 100,000.
            TitreDiffuse(
                artiste = Nettoyage.texte(texte(titre, "artiste")),
                titre = nom,
                station = station,
                fois = (entier(titre, "fois") ?: 1).toInt().coerceIn(1, 100_000),
                dernier = entier(titre, "dernier") ?: 0L,
                annee = Annee.valide(entier(titre, "annee")),
            )
        }
    }

    /** Clé d'identité d'un morceau : premier artiste reconnu et titre normalisé. */
    private fun cle(artiste: String, titre: String): String =
        (Correspondance.artistes(artiste).firstOrNull().orEmpty()) + "|" +
            Correspondance.titre(titre)

    /**
     * Fusionne les agrégats du site avec l'historique local depuis [depuis] : pour un
     * même morceau, garde le plus grand nombre de passages et le passage le plus récent.
     * Résultat trié par nombre de passages puis par date, décroissants.
     */
    fun fusionner(
        site: List<TitreDiffuse>,
        local: Map<String, List<EntreeHistorique>>,
        depuis: Long,
    ): List<TitreDiffuse> {
        // Regroupe les doublons du site : somme des passages, dernier passage le plus récent.
        val site2 = site.groupBy { cle(it.artiste, it.titre) }.map { (_, doublons) ->
            doublons.reduce { a, b -> if (b.fois > a.fois) b else a }
                .copy(fois = doublons.sumOf { it.fois }, dernier = doublons.maxOf { it.dernier })
        }
        // site2 already holds one entry per key, so associateBy loses nothing.
        val parCle = site2.associateBy { cle(it.artiste, it.titre) }

        val dansFenetre = local.flatMap { (slug, liste) ->
            liste.filter { it.debut >= depuis }.map { slug to it }
        }
        val locaux = dansFenetre.groupBy { (_, entree) -> cle(entree.artiste, entree.titre) }
            .map { (_, diffusions) ->
                val slug = diffusions.groupingBy { it.first }.eachCount().entries
                    .reduce { a, b -> if (b.value > a.value) b else a }.key
                // On equal start times, the first entry is kept.
                val recent = diffusions.reduce { a, b ->
                    if (b.second.debut > a.second.debut) b else a
                }.second
                TitreDiffuse(
                    artiste = recent.artiste,
                    titre = recent.titre,
                    station = slug,
                    fois = diffusions.size,
                    dernier = recent.debut,
                )
            }

        return (parCle.keys + locaux.map { cle(it.artiste, it.titre) }.toSet())
            .map { clef ->
                val s = parCle[clef]
                val l = locaux.firstOrNull { cle(it.artiste, it.titre) == clef }
                when {
                    // Every key comes from parCle or locaux, so a key missing from parCle is
                    // always found in locaux.
                    s == null -> l!!
                    l == null -> s
                    else -> s.copy(fois = maxOf(s.fois, l.fois), dernier = maxOf(s.dernier, l.dernier))
                }
            }
            .sortedWith(compareByDescending<TitreDiffuse> { it.fois }.thenByDescending { it.dernier })
    }
}
