/*
 * Forwards each Unit signal to pubs.pasUnePub and keeps no state.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class PasUnePubCollector(private val service: LectureService) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = service.pubs.pasUnePub()
}
