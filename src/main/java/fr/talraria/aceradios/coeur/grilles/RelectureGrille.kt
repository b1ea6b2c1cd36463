package fr.talraria.aceradios.coeur.grilles

import java.time.LocalDate

/**
 * Décide s'il faut relire une grille de programmes.
 *
 * Priorités : forcer > pause > absente > mois > saison > jour > à jour.
 */
object RelectureGrille {

    /**
     * Plancher « saison » : minuit (Paris) du premier lundi du mois de saison le plus
     * récent déjà atteint, sur l'année en cours et la précédente ; 0 si aucun.
     */
    fun debutSaison(maintenant: Long, mois: List<String> = GrillesProgrammes.TABLE.saisons): Long {
        val annee = GrillesProgrammes.local(maintenant).toLocalDate().year
        var derniere = 0L
        // Last year is scanned too, so early in the year a season start from the previous year
        // still sets the floor.
        for (a in listOf(annee - 1, annee)) {
            for (m in mois) {
                val moisInt = m.trim().toIntOrNull() ?: continue
                val debut = LocalDate.of(a, moisInt, 1)
                // Days to the first Monday: a Wednesday 1st gives (7 - 2) % 7 = 5, landing on the
                // 6th.
                val ecart = (7 - (debut.dayOfWeek.value - 1)) % 7
                val lundi = debut.plusDays(ecart.toLong())
                val quand = GrillesProgrammes.instantParis(lundi, 0, 0)
                if (quand <= maintenant) derniere = maxOf(derniere, quand)
            }
        }
        return derniere
    }

    /**
     * (relire, raison).
     */
    fun aRelire(
        garde: Garde?,
        profondeur: String,
        maintenant: Long,
        forcer: Boolean = false,
        table: TableGrilles = GrillesProgrammes.TABLE
    ): Pair<Boolean, String> {
        // Times are in seconds; 30 days gives 2,592,000.
        val mois = table.relectureJours * 86400L
        val luLe = garde?.luLe ?: 0L
        // Une actualisation forcée exige au moins 10 minutes depuis la dernière lecture.
        if (forcer) return ((maintenant - luLe) >= 600L) to "actualiser"
        val echecLe = garde?.echecLe ?: 0L
        // Pause de 6 heures après un échec.
        if (echecLe != 0L && (maintenant - echecLe) < 21600L) {
            return false to "pause"
        }
        // Checked after the pause, so a recent failure blocks even a first read.
        if (garde == null || luLe == 0L) return true to "absente"
        if ((maintenant - luLe) >= mois) return true to "mois"
        if (luLe < debutSaison(maintenant, table.saisons)) return true to "saison"
        if (profondeur == "jour") {
            // Day keys run "0" to "6", with Monday as "0".
            val jour = garde.semaine[(GrillesProgrammes.local(maintenant).dayOfWeek.value - 1).toString()]
            if (jour == null || !jour.complet || (maintenant - jour.luLe) >= mois) {
                // At most one "jour" reread per local calendar day.
                if (GrillesProgrammes.local(luLe).toLocalDate() != GrillesProgrammes.local(maintenant).toLocalDate()) {
                    return true to "jour"
                }
            }
        }
        return false to "a_jour"
    }
}
