package fr.talraria.aceradios.coeur.emissions

/** La santé d'un morceau reporté. */
enum class EtatReporte { VALIDE, ECOUTE, DISPARU }
