package fr.talraria.aceradios.coeur

/** Réponse d'une recherche de radios : requête, mode, analyse du thème et stations trouvées. */
data class ReponseTrouver(
    val q: String,
    val mode: String,
    val repli: Boolean,
    val analyse: AnalyseTheme,
    val periodeJours: Int,
    val stations: List<RadioTrouvee>,
) {
    /** true quand la réponse est en mode « theme ». */
    val theme: Boolean
        get() = mode == "theme"
}
