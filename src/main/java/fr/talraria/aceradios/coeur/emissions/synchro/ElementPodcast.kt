package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.objet

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Un élément synchronisé au format `{maj, supprime, donnees}` : une estampille, une marque
 * de suppression et une charge utile [JsonObject] opaque.
 */
data class ElementPodcast(
    val maj: Long,
    val supprime: Boolean,
    val donnees: JsonObject = JsonObject(emptyMap()),
) {
    fun json(): JsonObject = buildJsonObject {
        put("maj", maj)
        put("supprime", supprime)
        put("donnees", donnees)
    }

    companion object {
        /** Décode un élément lu. Renvoie `null` si l'objet est absent ou sans `maj`. */
        fun depuis(o: JsonObject?): ElementPodcast? {
            if (o == null) return null
            // Without maj the element has no timestamp, so it is treated as unreadable.
            val maj = o.entier("maj") ?: return null
            // A missing, non-primitive or non-boolean value reads as false.
            val supprime = (o["supprime"] as? JsonPrimitive)?.booleanOrNull == true
            // A missing or non-object payload becomes an empty object, so a bare deletion marker
            // still decodes.
            val donnees = o["donnees"].objet() ?: JsonObject(emptyMap())
            return ElementPodcast(maj, supprime, donnees)
        }
    }
}
