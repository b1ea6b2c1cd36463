package fr.talraria.aceradios.coeur

/** Les albums regroupés par type, en lignes. */
data class GroupeAlbums(val type: String, val lignes: List<LigneAlbum>)
