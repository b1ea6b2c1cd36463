package fr.talraria.aceradios.coeur.emissions

/**
 * Le codage des erreurs de lecture — logique pure.
 *
 * On garde le mot-clé remonté par le lecteur s'il y en a un valide,
 * sinon son code entier.
 */
object ErreurLecteur {

    /** Le plus grand code entier accepté. */
    const val ENTIER_MAX = 99999

    /**
     * Shared by code and valide: every string code returns passes valide, since integers 0..99999
     * are digits only. A lowercase or 41-character name falls back to the integer; null with -1
     * gives null, null with 404 gives "404".
     */
    private val CODE_FERME = Regex("^[A-Z0-9_]{1,40}$")

    /**
     * Le code à envoyer pour l'erreur que le lecteur a remontée :
     *  - le mot-clé s'il est valide ;
     *  - sinon le code entier, s'il est entre 0 et [ENTIER_MAX].
     * Rien d'exploitable → `null`.
     */
    fun code(nom: String?, entier: Int): String? =
        nom?.takeIf { CODE_FERME.matches(it) }
            ?: entier.takeIf { it in 0..ENTIER_MAX }?.toString()

    /** `true` si le code ne contient que des majuscules, chiffres et `_`, sur 1 à 40 caractères. */
    fun valide(code: String): Boolean = CODE_FERME.matches(code)

    /**
     * Le code qu'il faut remonter pour le bouton "Signaler erreur" — ou `null`.
     *
     * Seulement pour le motif "ne_se_lit_pas", et seulement si la dernière
     * erreur porte sur la même émission et le même épisode avec un code valide.
     */
    fun pourSignalement(
        derniere: ErreurEpisode?,
        emission: String,
        episode: String?,
        motif: String,
    ): String? =
        derniere
            ?.takeIf { motif == "ne_se_lit_pas" && it.emission == emission && it.episode == episode && valide(it.code) }
            ?.code
}
