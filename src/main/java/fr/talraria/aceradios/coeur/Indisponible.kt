package fr.talraria.aceradios.coeur

/** Exception portant la raison d'une indisponibilité. */
internal class Indisponible(raison: String) : Exception(raison)
