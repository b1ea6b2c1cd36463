/*
 * Passes each displayed ad straight to the notification's afficherPub, then calls majBoutons so
 * the buttons follow the new display.
 */
package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.AffichageEnCours
import kotlinx.coroutines.flow.FlowCollector

internal class AffichagePubCollector(private val service: LectureService) :
    FlowCollector<AffichageEnCours> {
    override suspend fun emit(value: AffichageEnCours) {
        service.notification.afficherPub(value)
        service.majBoutons()
    }
}
