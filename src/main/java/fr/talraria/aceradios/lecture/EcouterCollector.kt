/*
 * On each signal, tells the machine to listen now, then calls appliquerAttente so the waiting
 * state follows.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class EcouterCollector(private val service: LectureService) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        service.machine.ecouterMaintenant()
        service.appliquerAttente()
    }
}
