package fr.talraria.aceradios.coeur.grilles

/**
 * Position d’une diffusion par rapport à l’instant présent, avec son code.
 */
enum class EtatDiffusion(
    val code: String,
) {
    /**
     * Codes are distinct from constant names, so renaming a constant keeps its code.
     */
    PASSE("passe"),
    EN_COURS("en_cours"),
    A_VENIR("a_venir"),
}
