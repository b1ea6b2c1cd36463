/*
 * Ignores the set's contents; any emission just tells suivi that covers changed.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class PochettesCollector(private val service: LectureService) :
    FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        service.suivi.pochettesChangees()
    }
}
