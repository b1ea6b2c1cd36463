/*
 * Splits each received pair and passes its first and second strings, in that order, to
 * suivi.titreEcarte.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class TitreEcarteCollector(private val service: LectureService) :
    FlowCollector<Pair<String, String>> {
    override suspend fun emit(value: Pair<String, String>) {
        service.suivi.titreEcarte(value.first, value.second)
    }
}
