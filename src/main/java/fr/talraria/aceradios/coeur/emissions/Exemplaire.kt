package fr.talraria.aceradios.coeur.emissions

/** Un épisode tel qu'un membre d'un groupe le publie ; [rang] est la place du membre dans le groupe. */
data class Exemplaire(val rang: Int, val membre: MembreGroupe, val episode: Episode)
