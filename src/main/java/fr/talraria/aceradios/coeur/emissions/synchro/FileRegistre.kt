/*
 * Holds a queue's relayed entries, their ordering as a list of strings and a timestamp for that
 * ordering, and converts them to and from JSON. json() writes the keys "entrees", "ordre" and
 * "ordre_maj", and depuis reads the same keys back.
 */
package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.entier
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Registre d'une file : entrées + ordre + horodatage de l'ordre. */
data class FileRegistre(
    val entrees: List<EntreeRelayee> = emptyList(),
    val ordre: List<String> = emptyList(),
    val ordreMaj: Long = 0L,
) {
    fun json(): JsonObject = buildJsonObject {
        put("entrees", JsonArray(entrees.map { it.json() }))
        put("ordre", JsonArray(ordre.map { JsonPrimitive(it) }))
        put("ordre_maj", ordreMaj)
    }

    companion object {
        /**
         * Items of the wrong JSON type are skipped instead of raising. A missing array becomes an
         * empty list, and ordreMaj falls back to 0L when entier yields null.
         */
        fun depuis(d: JsonObject): FileRegistre = FileRegistre(
            entrees = (d["entrees"] as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.let(EntreeRelayee::depuis) }
                .orEmpty(),
            ordre = (d["ordre"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content }
                .orEmpty(),
            ordreMaj = d.entier("ordre_maj") ?: 0L,
        )
    }
}
