package fr.talraria.aceradios.coeur

/** Évolution du rang d'un titre dans un classement. */
sealed interface EvolutionClassement {
    /** Rang inchangé ; [avant] est le rang précédent. */
    data class Stable(val avant: Int) : EvolutionClassement

    /** Titre nouvellement entré au classement. */
    data object Nouveau : EvolutionClassement

    /** Monté de [places] rangs depuis le rang [avant]. */
    data class Monte(val places: Int, val avant: Int) : EvolutionClassement

    /** Descendu de [places] rangs depuis le rang [avant]. */
    data class Descend(val places: Int, val avant: Int) : EvolutionClassement

    /** Libellé compact : « ▲ 3 » / « ▼ 2 » / « = » / « nouveau ». */
    val libelle: String
        get() = when (this) {
            // The when has no else branch, so a new subtype of this sealed interface will not
            // compile until it gets a label here; the avant rank is never shown.
            Nouveau -> "nouveau"
            is Stable -> "="
            is Monte -> "▲ $places"
            is Descend -> "▼ $places"
        }
}
