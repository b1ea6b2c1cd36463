package fr.talraria.aceradios.coeur.emissions

/** Nature détectée d’un flux et, le cas échéant, son réseau d’appartenance. */
data class AnalyseNature(val nature: NatureFlux, val reseau: ReseauPodcasts? = null)
