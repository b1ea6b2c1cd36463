package fr.talraria.aceradios.coeur

/** Classement des stations selon une recherche (par nom). Pur. */
object ClassementStations {
    const val EXACT = 1
    const val DEBUT_MOT = 2
    const val DEBUT = 3
    const val MOT = 4
    const val MOTS = 5
    const val CONTENU = 6
    const val AUTRES = 7          // secours : correspond via les autres textes connus
    const val APPROCHE = 8

    /** Clé de comparaison normalisée d'un nom (null → vide). */
    fun cle(texte: String?): String = Recherche.normaliser(texte.orEmpty())

    fun rang(nom: String, recherche: String, autres: String = ""): Int {
        val s = cle(recherche)
        val n = cle(nom)
        // Recherche vide → rien ne correspond.
        // SANS cette garde : startsWith("") est vrai et toute station correspondrait.
        if (s.isEmpty()) return 0
        val mots = s.split(' ')
        val m = (" $n ")
        return when {
            n == s -> EXACT
            n.startsWith("$s ") -> DEBUT_MOT
            n.startsWith(s) -> DEBUT
            m.contains(" $s ") -> MOT
            n.split(' ').toSet().containsAll(mots) -> MOTS
            mots.all { n.contains(it) } -> CONTENU
            else -> { val extra = n + " " + cle(autres); if (mots.all { extra.contains(it) }) AUTRES else 0 }
        }
    }

    /** Approximation : tous les mots de la recherche (normalisés) se retrouvent dans le nom+autres. */
    fun approche(nom: String, recherche: String, autres: String = ""): Boolean {
        val mots = Recherche.mots(recherche)
        val cibles = cle(nom) + " " + cle(autres)
        return mots.isNotEmpty() && mots.all { Recherche.contient(cibles, it) }
    }

    /** Rang de correspondance + critères du tri d'une station. */
    data class Critere(
        val rang: Int,
        val nom: String,
        val favori: Boolean = false,
        val annuaire: Boolean = false,
        val disponible: Boolean = true,
        val popularite: Int = 0,
    )

    /**
     * Comparateur du tri : rang, puis favoris d'abord, hors annuaire d'abord, disponibles d'abord ;
     * popularité décroissante, puis nom normalisé ([cle]) et nom brut en dernier recours
     * (déterminisme face aux doublons).
     */
    val comparer: Comparator<Critere> = compareBy(Critere::rang)
        .thenBy { if (it.favori) 0 else 1 }
        .thenBy { if (it.annuaire) 1 else 0 }
        .thenBy { if (it.disponible) 0 else 1 }
        .thenByDescending(Critere::popularite)
        .thenBy { cle(it.nom) }
        .thenBy(Critere::nom)
}
