package fr.talraria.aceradios.coeur

/**
 * Pochette connue de la base (`pochettes.php`) : URL https, source, et MBID
 * d'enregistrement / de release-group quand ils sont valides.
 */
data class PochetteBase(
    val url: String,
    val source: String?,
    val mbidRecording: String?,
    val mbidReleaseGroup: String?,
)
