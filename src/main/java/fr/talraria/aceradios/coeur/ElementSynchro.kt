package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Un élément de synchronisation.
 *
 * `donnees` contient le contenu métier lui-même, sous forme JSON.
 */
data class ElementSynchro(
    val type: String,
    val cle: String,
    val maj: Long,
    val supprime: Boolean = false,
    val donnees: JsonObject = JsonObject(emptyMap()),
) {
    /** Clé composite : type + clé métier. */
    val id: String get() = "$type|$cle"
}
