/*
 * Walks reported episodes in list order, ignoring those `hors` matches, and stops at the first one
 * `etat` marks VALIDE.
 */
package fr.talraria.aceradios.coeur.emissions

object RetourReportes {

    fun choisir(
        reportes: List<EpisodeReporte>,
        hors: (EpisodeReporte) -> Boolean = { false },
        etat: (EpisodeReporte) -> EtatReporte,
    ): RetourReport {
        val aRetirer = mutableListOf<EpisodeReporte>()
        for (reporte in reportes) {
            if (!hors(reporte)) {
                if (etat(reporte) == EtatReporte.VALIDE) return RetourReport(reporte, aRetirer)
                // Non-valid episodes met before that point are returned for removal.
                aRetirer += reporte
            }
        }
        return RetourReport(entree = null, aRetirer = aRetirer)
    }
}
