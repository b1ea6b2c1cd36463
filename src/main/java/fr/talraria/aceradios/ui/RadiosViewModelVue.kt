package fr.talraria.aceradios.ui

/** Renvoie l'ensemble tel quel ; le second argument est ignoré. */
internal suspend fun vueStations(alimentees: Set<String>, desordre: Int) = alimentees
