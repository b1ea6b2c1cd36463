package fr.talraria.aceradios.coeur

/**
 * Période du mur communautaire : stations les plus jouées sur le jour, les 7 ou les 30 derniers
 * jours.
 */
enum class PeriodeMur(val code: String) {
    /**
     * These codes differ from PeriodeClassement's for the same spans.
     */
    JOUR("jour"),
    SEPT_JOURS("7j"),
    TRENTE_JOURS("30j"),
}
