package fr.talraria.aceradios.coeur.emissions

/** L'étendue d'une pub notée : ce fichier, ou cette écoute. */
enum class PorteePubNotee { CE_FICHIER, CETTE_ECOUTE }
