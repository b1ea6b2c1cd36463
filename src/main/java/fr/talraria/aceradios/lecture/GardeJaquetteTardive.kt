package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre

/** Garde des recherches de jaquette qui aboutissent tard. */
object GardeJaquetteTardive {
    /** Vrai si [titre] est toujours le titre courant de [station], toujours suivie par [suivi]. */
    fun encore(suivi: SuiviTitres, titre: Titre, station: Station): Boolean =
        suivi.stationId == station.id &&
            EtatLecture.titre.value?.let { it.stationId == station.id && it.titre.cle == titre.cle } == true
}
