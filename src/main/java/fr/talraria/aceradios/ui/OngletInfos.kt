package fr.talraria.aceradios.ui

/** Les trois onglets de l'écran d'infos. */
enum class OngletInfos(val libelle: String) { TITRE("Titre"), LECTURE("Lecture"), SYNCHRO("Synchro") }
