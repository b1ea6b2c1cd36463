package fr.talraria.aceradios.coeur

/** Fiche d'un enregistrement MusicBrainz. */
data class RecordingFiche(
    val mbid: String?,
    val titre: String,
    val artistes: List<Personne>,
    val dureeS: Int?,
    val isrc: List<String>,
    val annee: Int?,
    val premiereDate: String?,
)
