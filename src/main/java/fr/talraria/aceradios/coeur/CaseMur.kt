package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Une case du mur : un morceau reconnu avec sa pochette, son lien YouTube, sa station
 * et le nombre de passages.
 * `cle` est la clé de la case ; `cleAime` est la clé du morceau aimé. `station` est la
 * station d'origine ; `demande` est la demande à laquelle appartient la case (sinon non
 * renseignée).
 *
 * `annee` (date de sortie) et `mbidRecording` (enregistrement MusicBrainz) sont
 * facultatifs et ne sont écrits dans le JSON que lorsqu'ils sont renseignés.
 */
data class CaseMur(
    val cle: String,
    val cleAime: String,
    val artiste: String,
    val titre: String,
    val station: String,
    val fois: Int,
    val dernier: String,
    val pochette: String? = null,
    val youtube: String? = null,
    val annee: Int? = null,
    val mbidRecording: String? = null,
    val demande: String? = null,
) {
    /**
     * pochette and youtube are always written, as JSON null when unset, while demande, annee and
     * mbid_recording are left out entirely when null.
     */
    fun versJson(): JsonObject = buildJsonObject {
        // demande is written first, and only when the case belongs to a request.
        demande?.let { put("demande", it) }
        put("cle", cle)
        put("cle_aime", cleAime)
        put("artiste", artiste)
        put("titre", titre)
        put("station", station)
        put("fois", fois)
        put("dernier", dernier)
        put("pochette", pochette)
        put("youtube", youtube)
        annee?.let { put("annee", it) }
        mbidRecording?.let { put("mbid_recording", it) }
    }
}
