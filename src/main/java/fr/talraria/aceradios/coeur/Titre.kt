package fr.talraria.aceradios.coeur

/** Métadonnées d'un morceau. Instants en secondes Unix. */
data class Titre(
    val artiste: String,
    val titre: String,
    val debut: Long? = null,     // s
    val fin: Long? = null,       // s
    val pochette: String? = null,
) {
    /**
     * The key comes from artist and title only, so plays of one song at different times share it.
     */
    val cle: String get() = Normalisation.cleTitre(artiste, titre)
}
