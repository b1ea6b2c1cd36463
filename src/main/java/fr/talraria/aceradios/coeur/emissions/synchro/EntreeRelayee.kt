/*
 * Models one relayed show-and-episode entry as a flat record, writes it to JSON and reads it back.
 * Reading returns null when a required field is missing. The key is derived from the show and
 * episode rather than stored.
 */
package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Une entrée relayée (émission + épisode), sous forme plate autoportante.
 */
data class EntreeRelayee(
    val emission: String,
    val episode: String,
    val titre: String? = null,
    val maj: Long,
    val present: Boolean,
) {
    /**
     * Recomputed on each access from emission and episode; it is never written by json().
     */
    val cle: String get() = ReglesPodcasts.cleElementEpisode(emission, episode)

    /** Sérialisation ; le titre n'est écrit que s'il est non vide. */
    fun json(): JsonObject = buildJsonObject {
        put("emission", emission)
        put("episode", episode)
        // A null or empty title is left out entirely, so the output then has no titre key.
        titre?.takeIf { it.isNotEmpty() }?.let { put("titre", it) }
        put("maj", maj)
        put("present", present)
    }

    companion object {
        /** Lecture optimiste : `null` si une clé requise manque. */
        fun depuis(o: JsonObject): EntreeRelayee? {
            val emission = o.texte("emission") ?: return null
            val episode = o.texte("episode") ?: return null
            // The early returns for maj and present run while the arguments are evaluated, so no
            // entry is built when either is absent; titre alone may stay null.
            return EntreeRelayee(
                emission = emission,
                episode = episode,
                titre = o.texte("titre"),
                maj = o.entier("maj") ?: return null,
                present = (o["present"] as? JsonPrimitive)
                    ?.booleanOrNull ?: return null,
            )
        }
    }
}
