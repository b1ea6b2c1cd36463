package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Titre
import kotlinx.coroutines.flow.FlowCollector

internal class PartageCollector(private val service: LectureService) :
    FlowCollector<Pair<String, Titre>> {
    // Partage entrant : publié comme titre reconnu, seulement si la radio
    // partagée est la station courante.
    override suspend fun emit(value: Pair<String, Titre>) {
        val (radioId, titre) = value
        // A share for another radio, or with no current station, is dropped silently.
        val courante = service.stationCourante?.takeIf { it.id == radioId } ?: return
        service.suivi.publierReconnu(courante, titre, "partage reçu (Google, Shazam…)")
    }
}
