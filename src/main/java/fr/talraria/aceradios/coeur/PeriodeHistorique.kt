package fr.talraria.aceradios.coeur

/** Fenêtre de temps proposée dans les filtres de l'historique. */
enum class PeriodeHistorique(val libelle: String, val jours: Int?) {
    /**
     * Order matters: premiereNonVide returns the first entry that matches.
     */
    AUJOURDHUI("Aujourd'hui", 0),
    SEPT_JOURS("7 jours", 7),
    TRENTE_JOURS("30 jours", 30),
    TOUT("Tout", null),
}
