package fr.talraria.aceradios.lecture

import kotlinx.coroutines.flow.FlowCollector

// Plus d'attente en cours : la pub est terminée.
internal class FinPubCollector(private val service: LectureService) :
    FlowCollector<AttenteCourante?> {
    override suspend fun emit(value: AttenteCourante?) {
        // Non-null values are ignored; only a null emission calls finPub.
        if (value == null) service.suivi.finPub()
    }
}
