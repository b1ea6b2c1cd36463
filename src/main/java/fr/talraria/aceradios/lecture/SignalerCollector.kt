/*
 * Forwards each Unit signal to pubs.signaler and keeps no state.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class SignalerCollector(private val service: LectureService) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = service.pubs.signaler()
}
