package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject

/** La copie locale que [Synchro.synchroniser] compare au site et met à jour. */
interface CopieLocale {
    /** Les éléments locaux, par clé `type|clé`, avec leurs données. */
    fun elements(): Map<String, JsonObject>

    /** Applique un changement reçu du site. */
    fun appliquer(recu: ElementSynchro)
}
