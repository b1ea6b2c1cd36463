package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.ReglagesAttente
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transmet les réglages d'attente à la machine, règle le volume de l'attente, puis les applique.
 */
internal class ReglagesCollector(private val service: LectureService) :
    FlowCollector<ReglagesAttente> {
    override suspend fun emit(value: ReglagesAttente) {
        // Order matters: the machine and the volume are updated before appliquerAttente runs.
        service.machine.reglages = value
        service.attente.volume(value.volume)
        service.appliquerAttente()
    }
}
