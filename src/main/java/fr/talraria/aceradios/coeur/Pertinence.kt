package fr.talraria.aceradios.coeur

/**
 * Classement de pertinence d'un critère par rapport à une requête.
 *
 * Le nom est d'abord évalué par [ClassementStations.rang] ; à défaut, les champs nom, station,
 * description et genre sont cumulés dans cet ordre jusqu'à contenir tous les mots de la requête
 * (recherche via [Recherche]).
 */
object Pertinence {

/** Niveau de correspondance d'un critère avec une requête (poids croissant = plus bas). */
    enum class Niveau { EGAL, DEBUT, MOT, CONTENU, STATION, DESCRIPTION, GENRE }

    /** Critère classable : le nom sert aux départages ; [favori] et [rang] entrent aussi dans
     *  l'ordre — favori en tête, puis rang croissant, sans rang à la fin. */
    data class Critere(
        val niveau: Niveau,
        val nom: String,
        val favori: Boolean = false,
        val rang: Int? = null,
    )

    /** Ordre d'affichage : niveau croissant, puis favori devant non-favori, puis rang croissant
     *  (sans rang en dernier), puis clé de classement du nom, puis nom brut. */
    val comparer: Comparator<Critere> =
        compareBy<Critere> { it.niveau }
            .thenBy { if (it.favori) 0 else 1 }
            .thenBy { it.rang ?: Int.MAX_VALUE }
            .thenBy { ClassementStations.cle(it.nom) }
            .thenBy { it.nom }

    /** Niveau du seul champ nom selon son [ClassementStations.rang]. */
    fun niveauNom(rang: Int): Niveau? = when (rang) {
        1 -> Niveau.EGAL
        2, 3 -> Niveau.DEBUT
        4, 5 -> Niveau.MOT
        6 -> Niveau.CONTENU
        else -> null
    }

    /** Index du premier champ à partir duquel la suite concaténée et normalisée des [champs]
     *  contient tous les [mots] — tolérant ou non. 0 si [mots] est vide, null si aucun. */
    fun champCumule(mots: List<String>, champs: List<String>, tolerant: Boolean = true): Int? {
        if (mots.isEmpty()) return 0
        var suite = ""
        for ((index, champ) in champs.withIndex()) {
            // Fields accumulate, so a later index may match using words spread over earlier
            // fields. The leading space keeps the end of one field from joining the start of the
            // next.
            suite += " " + Recherche.normaliser(champ)
            if (mots.all { Recherche.contient(suite, it, tolerant) }) return index
        }
        return null
    }

    /** Niveau d'un critère face à une requête : le niveau tiré de [ClassementStations.rang] pour
     *  le nom, ou sinon celui du premier champ cumulé (nom, station, description, genre)
     *  contenant toute la requête. Null si la requête est vide ou si rien ne correspond. */
    fun niveau(
        requete: String,
        nom: String,
        station: String = "",
        description: String = "",
        genre: String = "",
        tolerant: Boolean = false,
    ): Niveau? {
        val mots = Recherche.mots(requete)
        // An empty query returns null here, before champCumule, which would otherwise report index
        // 0 and rank it as CONTENU.
        if (mots.isEmpty()) return null
        // Only name ranks 1 to 6 give a level; any other rank falls through to the cumulative
        // search.
        niveauNom(ClassementStations.rang(nom, requete))?.let { return it }
        // Example: "jazz paris" with "paris" in the name and "jazz" only in the description gives
        // index 2, hence DESCRIPTION.
        return when (champCumule(mots, listOf(nom, station, description, genre), tolerant)) {
            0 -> Niveau.CONTENU
            1 -> Niveau.STATION
            2 -> Niveau.DESCRIPTION
            3 -> Niveau.GENRE
            else -> null
        }
    }

}
