package fr.talraria.aceradios.coeur.emissions

/** Ce qu'on fait d'une pub : la condenser ou la sauter. */
enum class GestePub { CONDENSER, SAUTER }
