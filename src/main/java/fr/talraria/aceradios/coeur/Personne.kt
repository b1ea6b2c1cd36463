package fr.talraria.aceradios.coeur

/** Personne créditée : son nom et l'éventuel identifiant MusicBrainz (null s'il est absent). */
data class Personne(val nom: String, val mbid: String?)
