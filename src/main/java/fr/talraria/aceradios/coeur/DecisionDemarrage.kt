package fr.talraria.aceradios.coeur

/** Action à mener au démarrage vis-à-vis des nouveautés. */
enum class DecisionDemarrage {
    AFFICHER,
    /**
     * Records the news as handled without showing the window.
     */
    MARQUER_FAIT,
    RIEN,
}
