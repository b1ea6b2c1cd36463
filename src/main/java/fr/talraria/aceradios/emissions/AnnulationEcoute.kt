package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.AnnulationPassage
import fr.talraria.aceradios.coeur.emissions.InstantaneEcoute

/**
 * Le filet des actions qui changent l'écoute : capture l'état d'écoute et le
 * restaure, si l'état n'a pas été touché depuis l'action.
 */
class AnnulationEcoute(
    private val suivis: DepotSuivis,
    private val file: DepotFileEcoute?,
    private val reportes: DepotReportes?,
    private val historique: DepotHistoriqueEpisodes,
) {
    /** L'état d'écoute courant. */
    fun instantane(): InstantaneEcoute = InstantaneEcoute(
        suivis.suivis.value,
        file?.file?.value ?: emptyList(),
        reportes?.liste?.value ?: emptyList(),
        suivis.derniere.value,
        historique.liste.value,
    )

    /** Vrai si l'état n'a pas été touché depuis l'action enregistrée. */
    fun restaurable(a: AnnulationPassage): Boolean = a.apres.memeEtatQue(instantane())

    /** Remet l'état d'écoute d'un instantané. */
    fun restaurer(i: InstantaneEcoute) {
        // An absent queue or postponed list is skipped here, just as instantane records it as an
        // empty list. The other stores are always restored.
        suivis.restaurer(i.suivis)
        file?.remplacer(i.file)
        reportes?.remplacer(i.reportes)
        suivis.restaurerDerniere(i.derniere)
        historique.restaurer(i.historique)
    }
}
