package fr.talraria.aceradios.coeur

/**
 * Données MusicBrainz d’un morceau : MBID de l’enregistrement, MBID du
 * release-group et année.
 */
data class ConnuMusicBrainz(
    val mbidRecording: String?,
    val mbidReleaseGroup: String?,
    val annee: Int?
)
