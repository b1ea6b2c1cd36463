package fr.talraria.aceradios.coeur

/** Une ligne de la discographie — un release-group MusicBrainz. */
data class LigneAlbum(
    val mbidReleaseGroup: String,
    val titre: String,
    val type: String,
    val editions: Int,
    val premiereDate: String?,
    val derniereDate: String?,
    val officielle: Boolean,
    val premiereParution: Boolean,
    val url: String,
    val parution: String? = null,
    val plusieursArtistes: Boolean = false,
)
