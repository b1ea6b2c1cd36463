package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Registre de synchro d'un épisode podcast.
 *
 * Deux moitiés indépendantes : `ecoute`/`ecouteMaj` et `posMs`/`posMaj` ont chacune leur
 * horodatage ; un horodatage absent vaut 0.
 */
data class EpisodeRegistre(
    val emission: String,
    val episode: String,
    val ecoute: Boolean = false,
    val ecouteMaj: Long = 0L,
    /** Position de reprise (ms) ; `null` = pas de position. */
    val posMs: Long? = null,
    /** Durée connue (ms) du média ; `null` = inconnue. */
    val dureeMs: Long? = null,
    val posMaj: Long = 0L,
    /** Dernier appareil appliqué. */
    val appareil: String? = null,
    /** Titre en clair ; vide = non sérialisé. */
    val titre: String? = null,
    /** GUID de l'épisode, s'il existe. */
    val guid: String? = null,
    /** Date de publication. */
    val date: Long? = null,
) {
    /** Horodatage du registre = max des deux moitiés. */
    val maj: Long get() = maxOf(ecouteMaj, posMaj)

    /** Sérialisation ; les textes vides ne sont pas écrits. */
    fun json(): JsonObject = buildJsonObject {
        put("emission", emission)
        put("episode", episode)
        // Empty titre, guid and appareil are not written, so they come back as null after a round
        // trip.
        titre?.takeIf { it.isNotEmpty() }?.let { put("titre", it) }
        guid?.takeIf { it.isNotEmpty() }?.let { put("guid", it) }
        date?.let { put("date", it) }
        put("ecoute", ecoute)
        put("ecoute_maj", ecouteMaj)
        // pos_ms and duree_ms are always written, as JSON null when unknown, whereas titre, guid,
        // date and appareil are omitted when absent.
        put("pos_ms", posMs)
        put("duree_ms", dureeMs)
        put("pos_maj", posMaj)
        appareil?.takeIf { it.isNotEmpty() }?.let { put("appareil", it) }
    }

    companion object {
        /** Lecture optimiste : `null` si une clé requise manque (`emission`, `episode`,
         *  `ecoute`). */
        fun depuis(d: JsonObject): EpisodeRegistre? {
            val emission = d.texte("emission") ?: return null
            val episode = d.texte("episode") ?: return null
            // Only ecoute is required. Its timestamp is optional: a missing ecoute_maj or pos_maj
            // reads as 0, matching the constructor default.
            val ecoute = (d["ecoute"] as? JsonPrimitive)?.booleanOrNull ?: return null
            return EpisodeRegistre(
                emission = emission,
                episode = episode,
                ecoute = ecoute,
                ecouteMaj = d.entier("ecoute_maj") ?: 0L,
                posMs = d.entier("pos_ms"),
                dureeMs = d.entier("duree_ms"),
                posMaj = d.entier("pos_maj") ?: 0L,
                appareil = d.texte("appareil"),
                titre = d.texte("titre"),
                guid = d.texte("guid"),
                date = d.entier("date"),
            )
        }
    }
}
