package fr.talraria.aceradios.coeur

import java.time.Year

/**
 * Nettoyage des métadonnées brutes venues du flux, pour affichage : une apostrophe y arrive parfois
 * remplacée par `_` ("Summerheart_47th"), et une année entre parenthèses en fin de titre peut être fausse.
 */
object TitrePropre {

    /** Un underscore collé à une lettre et suivi d'un fragment d'apostrophe (t, s, ll, re, ve, m, d)
     *  qui termine le mot : ni lettre ni chiffre ne doit suivre le fragment. */
    private val APOSTROPHE = Regex(
        """(?<=\p{L})_(?=(?:t|s|ll|re|ve|m|d)(?![\p{L}\p{N}]))""",
        RegexOption.IGNORE_CASE,
    )

    /** Une année entre parenthèses en FIN de titre ("... (1992)"). */
    private val ANNEE_FIN = Regex("""\s*\((\d{4})\)\s*$""")

    /** Remplace les `_` d'apostrophe encodée par une apostrophe `'`. */
    fun apostrophes(texte: String): String =
        if ('_' in texte) APOSTROPHE.replace(texte, "'") else texte

    /**
     * Retire une FIN `(AAAA)` dont l'année n'est pas antérieure à [anneeCourante]
     * ("Nike (2026)" joué en 2025). Tout autre parenthésage est gardé, et un titre réduit à
     * la parenthèse n'est pas nettoyé.
     */
    fun sansAnneeFausse(titre: String, anneeCourante: Int): String {
        // Only a four-digit year in parentheses at the very end matches; without a match the title
        // comes back unchanged.
        val m = ANNEE_FIN.find(titre) ?: return titre
        // The match range starts at the leading spaces the pattern absorbs, so the base stops
        // before them.
        val base = titre.substring(0, m.range.first).trim()   // avant la parenthèse
        val annee = m.groupValues[1].toInt()                  // borné à [0-9]{4} par le motif
        // A year equal to or after the current one is removed: "Nike (2025)" in 2025 gives "Nike",
        // but "Song (1992)" stays. A bare "(2026)" is kept whole.
        return if (annee >= anneeCourante && base.isNotEmpty()) base else titre
    }

    /** Titre prêt à afficher : apostrophes réparées, faux `(AAAA)` comparé à l'année courante retiré. */
    fun titre(titre: String, anneeCourante: Int = Year.now().value): String =
        sansAnneeFausse(apostrophes(titre), anneeCourante)

    /** Artiste prêt à afficher (même encodage d'apostrophe). */
    fun artiste(artiste: String): String = apostrophes(artiste)
}
