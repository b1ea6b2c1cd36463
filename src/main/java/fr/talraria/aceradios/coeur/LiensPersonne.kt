package fr.talraria.aceradios.coeur

/**
 * Les liens de la fiche personne : ce que le mur sait (sur nos radios) et les autres
 * titres MusicBrainz.
 */
data class LiensPersonne(
    val nom: String,
    val mbid: String,
    val role: String,
    val surNosRadios: List<CaseMur>,
    val autres: List<TitreMusicBrainz>,
)
