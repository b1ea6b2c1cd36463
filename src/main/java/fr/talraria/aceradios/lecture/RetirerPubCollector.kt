/*
 * Hands each Long received to pubsEpisode.retirerPubNotee unchanged, with no filtering here.
 */
package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

internal class RetirerPubCollector(private val service: LectureService) :
    FlowCollector<Long> {
    override suspend fun emit(value: Long) = service.pubsEpisode.retirerPubNotee(value)
}
