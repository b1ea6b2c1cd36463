package fr.talraria.aceradios.coeur

/**
 * Les données de la fiche de diffusions d’un titre : ses clés, ses sources
 * (YouTube, MusicBrainz, pochette), ses diffusions, les autres cases du même
 * artiste et les stations concernées.
 */
data class FicheDiffusions(
    val cle: String,
    /** Clé d’aimé. */
    val cleAime: String,
    val artiste: String,
    val titre: String,
    val youtube: String?,
    /** La requête MusicBrainz. */
    val requeteMusicbrainz: String?,
    val musicbrainz: ConnuMusicBrainz?,
    val pochette: String?,
    val diffusions: Diffusions,

    /** Les autres cases du mur du même artiste. */
    val memeArtiste: List<CaseMur>,
    val stations: Map<String, StationMur>,
)
