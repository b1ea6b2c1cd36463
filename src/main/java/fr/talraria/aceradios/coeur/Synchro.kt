package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** La chaîne sous [cle], ou null si la valeur n'est pas une chaîne JSON. */
fun JsonObject.chaine(cle: String): String? =
    (get(cle) as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Le nombre entier sous [cle], ou null si la valeur est une chaîne ou n'est pas un entier. */
fun JsonObject.nombre(cle: String): Long? =
    (get(cle) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
