package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject

/** Réglage « pochette de la radio » d'une station, tel que la synchro le porte (`pochette_radio`). */
object PochetteRadio {

    /** Forme d'un identifiant de station accepté. */
    val ID_STATION = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** La station est-elle marquée ? Jamais pour un élément supprimé. */
    fun stationMarquee(supprime: Boolean, donnees: JsonObject): Boolean =
        !supprime && donnees.booleen("pochette_radio")
}
