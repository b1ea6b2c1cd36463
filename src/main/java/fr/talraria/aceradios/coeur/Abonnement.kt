/*
 * Builds an Abonnement from a JSON object: relie and suivi are mandatory, so lire yields null if
 * either is missing, while a missing etat becomes "aucun".
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

data class Abonnement(
    val relie: Boolean,
    val suivi: Boolean,
    val etat: String,
    val echeance: String?,
) {
    companion object {
        /**
         * Null when the key is absent, holds no primitive, or holds a primitive that is not a
         * boolean.
         */
        private fun lireBooleen(json: JsonObject, cle: String): Boolean? = (json[cle] as? JsonPrimitive)?.booleanOrNull

        fun lire(objet: JsonObject?): Abonnement? {
            if (objet == null) return null
            val relie = lireBooleen(objet, "relie") ?: return null
            val suivi = lireBooleen(objet, "suivi") ?: return null
            return Abonnement(relie, suivi, texte(objet, "etat") ?: "aucun", texte(objet, "echeance"))
        }
    }
}
