package fr.talraria.aceradios.coeur

/** Frise des diffusions : date de départ et valeurs jour par jour. */
data class FriseDiffusions(val depuis: String?, val jours: List<Int>)
