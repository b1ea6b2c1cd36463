package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Pertinence

/** Moteur plein texte du catalogue d'émissions. */
object RechercheEmissions {

    private val PAS_UN_MOT = Regex("")

    /** Normalise le texte, remplace chaque correspondance de [PAS_UN_MOT] par une espace et rogne les bords. */
    fun normaliser(texte: String): String =
        ClasseurEpisodes.normaliser(texte).replace(PAS_UN_MOT, " ").trim()

    /** Les champs d'une émission, chacun normalisé. Le nom est noté à part. */
    private class Champs(val nom: String, val autres: List<String>) {
        fun contient(terme: String): Boolean = nom.contains(terme) || autres.any { it.contains(terme) }
    }

    private fun champs(e: Emission, nomStation: (String) -> String?): Champs = Champs(
        nom = normaliser(e.nom),
        // La station compte sous son nom.
        autres = listOfNotNull(e.auteur, e.station?.let(nomStation))
            .map(::normaliser)
            .plus(e.genres.flatMap { g -> listOf(normaliser(g), normaliser(LibellesGenres.libelle(g))) }),
    )

    /**
     * Regroupe les mots tapés en suites les plus longues possibles trouvées dans un champ.
     *
     * Renvoie chaque suite et si elle figure dans le nom, ou null si un mot n'est trouvé nulle part.
     */
    private fun termes(mots: List<String>, c: Champs): List<Pair<String, Boolean>>? {
        val resultat = ArrayList<Pair<String, Boolean>>()
        var i = 0
        while (i < mots.size) {
            var j = mots.size
            while (j > i && !c.contient(mots.subList(i, j).joinToString(" "))) j--
            if (j == i) return null
            val forme = mots.subList(i, j).joinToString(" ")
            resultat.add(forme to c.nom.contains(forme))
            i = j
        }
        return resultat
    }

    private fun niveau(e: Emission, requete: String, nomStation: (String) -> String?): Pertinence.Niveau {
        val genres = e.genres.joinToString(" ") { "$it ${LibellesGenres.libelle(it)}" }
        val autres = listOfNotNull(e.auteur, e.station?.let(nomStation)).joinToString(" ")
        return Pertinence.niveau(
            requete = requete,
            nom = e.nom,
            station = autres,
            genre = genres,
        ) ?: Pertinence.Niveau.GENRE
    }

    /**
     * Les émissions dont tous les termes tapés apparaissent quelque part, triées par pertinence.
     *
     * [nomStation] donne le nom d'une station à partir de son identifiant.
     */
    fun chercher(
        emissions: List<Emission>,
        requete: String,
        nomStation: (String) -> String? = { null },
        suivies: Set<String> = emptySet(),
    ): List<Emission> {
        val mots = normaliser(requete).split(' ').filter { it.isNotEmpty() }
        if (mots.isEmpty() || mots.sumOf { it.length } < 2) return emissions
        return emissions
            .filter { termes(mots, champs(it, nomStation)) != null }
            .map { it to Pertinence.Critere(niveau(it, requete, nomStation), it.nom, it.id in suivies, it.rang) }
            .sortedWith(compareBy(Pertinence.comparer) { it.second })
            .map { it.first }
    }
}
