package fr.talraria.aceradios.coeur

/**
 * Une recherche MusicBrainz : le titre retenu ([titre]) et son MBID.
 */
data class TitreMusicBrainz(
    val titre: String,
    val mbid: String,
)
