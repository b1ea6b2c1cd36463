package fr.talraria.aceradios.coeur

/** Comportement au repos : volume, sonneries, fondu et bloc publicites. */
data class ReglagesAttente(
    val surReconnexion: Boolean = true,
    /** Pause entre les sonneries (secondes) */
    val delai: Double = 1.5,
    /** Volume applique au repos */
    val volume: Float = 0.5f,
    /** cle de sonnerie ("aleatoire" si tirage au sort) */
    val son: String = "aleatoire",
    /** duree du fondu (secondes) */
    val fondu: Double = 1.0,
    /** mode du bloc publicites */
    val modePub: ModePub = ModePub.RIEN
)
