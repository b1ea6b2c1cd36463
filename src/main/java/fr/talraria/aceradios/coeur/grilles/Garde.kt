/*
 * Stores the grid observed for a station and converts it to and from JSON. deJson reads back what
 * versJson writes, and SemaineType handles the week.
 */
package fr.talraria.aceradios.coeur.grilles

import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Persistance de la grille observée pour une station. */
data class Garde(
    val source: String,
    val luLe: Long = 0,
    val echecLe: Long = 0,
    val semaine: Map<String, JourType> = emptyMap(),
) {
    fun versJson() = JsonObject(buildMap {
        put("source", JsonPrimitive(source))
        put("lu_le", JsonPrimitive(luLe))
        // Zero means no failure, so the key is left out. deJson reads a missing key back as 0.
        if (echecLe != 0L) put("echec_le", JsonPrimitive(echecLe))
        put("semaine", SemaineType.versJson(semaine))
    })

    companion object {
        // A null object gives a null Garde. Missing fields become an empty source or 0.
        fun deJson(o: JsonObject?): Garde? = o?.let { j ->
            Garde(
                source = j.texte("source").orEmpty(),
                luLe = j.entier("lu_le") ?: 0,
                echecLe = j.entier("echec_le") ?: 0,
                semaine = SemaineType.deJson(j["semaine"] as? JsonObject),
            )
        }
    }
}
