/*
 * Holds a track's broadcast stats and turns them into a kotlinx.serialization JSON object. Each
 * field becomes one key. frise becomes a nested object, and stations and recentes become arrays of
 * objects built one entry at a time, in list order.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Les stats de diffusions d'un morceau. */
data class Diffusions(
    val nombre: Int,
    val premiere: String?,
    val derniere: String?,
    val frise: FriseDiffusions,
    val stations: List<StationDiffusions>,
    val recentes: List<PassageDiffusion>,
) {
    /** Sérialisation JSON : "methode" n'est écrite que si elle est connue. */
    fun versJson(): JsonObject = buildJsonObject {
        put("nombre", nombre)
        // A null premiere or derniere is still written, as a JSON null, so these keys are always
        // present.
        put("premiere", premiere)
        put("derniere", derniere)
        putJsonObject("frise") {
            put("depuis", frise.depuis)
            // Each day count is converted with toInt() and added as a JSON number.
            putJsonArray("jours") { for (n in frise.jours) add(n.toInt()) }
        }
        putJsonArray("stations") {
            for (s in stations) add(buildJsonObject {
                put("station", s.station)
                put("nombre", s.nombre)
                put("derniere", s.derniere)
                put("nom", s.nom)
                put("groupe", s.groupe)
                put("logo", s.logo)
            })
        }
        putJsonArray("recentes") {
            for (p in recentes) add(buildJsonObject {
                put("station", p.station)
                put("debut", p.debut)
                p.methode?.let { put("methode", it) }
            })
        }
    }
}
