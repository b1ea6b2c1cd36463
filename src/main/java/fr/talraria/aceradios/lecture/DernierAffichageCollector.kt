/*
 * Treats each emission of the entry map only as a trigger, and republishes the last shown cover
 * when the catalogue knows a year the player lacks.
 */
package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.EntreeMorceau
import fr.talraria.aceradios.radios
import kotlinx.coroutines.flow.FlowCollector

internal class DernierAffichageCollector(private val service: LectureService) :
    FlowCollector<Map<String, EntreeMorceau>> {
    override suspend fun emit(value: Map<String, EntreeMorceau>) {
        // Nothing has been shown yet, so there is nothing to republish.
        val (station, titre, jaquette) = service.notification.dernierAffichage ?: return
        // No current media item also counts as a missing year: annee 1984 with no item
        // republishes.
        if (service.radios.morceaux.infos(titre.artiste, titre.titre)?.annee != null &&
            service.player.currentMediaItem?.mediaMetadata?.releaseYear == null
        ) {
            // L'année du morceau est connue mais absente des métadonnées du lecteur :
            // la jaquette est republiée.
            service.notification.afficherJaquette(station, titre, jaquette)
        }
    }
}
