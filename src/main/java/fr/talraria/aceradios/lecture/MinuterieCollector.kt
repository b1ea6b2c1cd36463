/*
 * Passes each received Int unchanged as a command to the service's minuterie.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class MinuterieCollector(private val service: LectureService) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) = service.minuterie.commande(value)
}
