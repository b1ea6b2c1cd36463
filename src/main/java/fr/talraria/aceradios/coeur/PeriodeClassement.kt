package fr.talraria.aceradios.coeur

/**
 * Fenêtre de temps du classement : les 24 dernières heures, les 7 derniers jours ou les
 * 30 derniers (défaut 7 jours).
 */
enum class PeriodeClassement(
    /** Code de la période (« 24h », « 7j », « 30j »). */
    val code: String,
    /** Libellé du sélecteur. */
    val libelle: String,
) {
    /**
     * de() matches these codes exactly; a renamed code makes values stored under the old one fall
     * back to DEFAUT.
     */
    JOUR("24h", "24 heures"),
    SEMAINE("7j", "7 jours"),
    MOIS("30j", "30 jours"),
    ;

    companion object {
        /** Période par défaut. */
        val DEFAUT = SEMAINE

        /** La période de ce code ; le défaut si le code est absent ou inconnu. */
        fun de(code: String?): PeriodeClassement = entries.firstOrNull { it.code == code } ?: DEFAUT
    }
}
