package fr.talraria.aceradios.emissions

/** Fonction par défaut : ne renvoie rien, quelle que soit la chaîne reçue. */
internal val SansDescription: (String) -> Nothing? = { null }
