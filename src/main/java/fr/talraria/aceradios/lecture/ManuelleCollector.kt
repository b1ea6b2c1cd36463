/*
 * Forwards every Unit signal to the service's manual identification and keeps no state of its own.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class ManuelleCollector(private val service: LectureService) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = service.identification.manuelle()
}
