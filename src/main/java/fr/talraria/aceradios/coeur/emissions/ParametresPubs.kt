package fr.talraria.aceradios.coeur.emissions

/**
 * Seuils de confiance des pubs du serveur : à partir de [saut], la pub est traitée d'office (sautée ou
 * condensée) ; à partir de [propose], elle est proposée.
 */
data class ParametresPubs(val saut: Double = SAUT, val propose: Double = PROPOSE) {
    companion object {
        const val SAUT = 0.8
        const val PROPOSE = 0.5

        /** Un seuil absent, ou hors de [0, 1], garde sa valeur par défaut. */
        fun depuis(saut: Double?, propose: Double?) = ParametresPubs(
            saut?.takeIf { it in 0.0..1.0 } ?: SAUT,
            propose?.takeIf { it in 0.0..1.0 } ?: PROPOSE,
        )
    }
}
