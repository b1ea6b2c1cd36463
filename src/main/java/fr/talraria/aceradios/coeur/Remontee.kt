package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Une **remontée** : un paquet de titres détectés sur une même station.
 */
@Serializable
data class Remontee(
    val numero: Long,
    val station: String,
    val methode: String,
    val titres: List<TitreRemonte>,
    val creeLe: Long,
    val essais: Int = 0,
) {
    /**
     * Corps JSON de la remontée (version 1). `numero`, `creeLe` et `essais` n'y figurent pas.
     */
    fun corps(): JsonObject = buildJsonObject {
        // The version number is sent first, so readers can tell this body layout from any later
        // one.
        put("v", 1)
        put("station", station)
        put("methode", methode)
        putJsonArray("titres") {
            titres.forEach { titre ->
                add(buildJsonObject {
                    // An empty artist is left out of the entry rather than sent as an empty
                    // string.
                    if (titre.artiste.isNotEmpty()) put("artiste", titre.artiste)
                    // `titre` n'est omis que s'il est vide et qu'un `code` est fourni.
                    if (titre.code == null || titre.titre.isNotEmpty()) put("titre", titre.titre)
                    // The start time is the only field every entry always carries.
                    put("debut", titre.debut)
                    // A null end, cover or code is left out rather than sent as a JSON null.
                    titre.fin?.let { put("fin", it) }
                    titre.pochette?.let { put("pochette", it) }
                    titre.code?.let { put("code", it) }
                })
            }
        }
    }
}
