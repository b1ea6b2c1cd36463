package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

// JSON tolérant et lecture défensive des entrées.

private val json: Json = Json {
    ignoreUnknownKeys = true // tolère les clés inconnues
    isLenient = false
}

/** Accès direct au parseur. */
internal fun getJson(): Json = json

internal fun analyser(texte: String): JsonElement? = try {
    json.parseToJsonElement(texte)
} catch (e: Exception) {
    // Malformed text gives null rather than an exception.
    null
}

internal fun JsonElement?.objet(): JsonObject? = this as? JsonObject

internal fun JsonElement?.liste(): JsonArray? = this as? JsonArray

// Lecture défensive des champs d'un objet.

internal fun JsonObject?.texte(cle: String): String? {
    val primitive = this?.get(cle) as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.content
}

internal fun JsonObject?.entier(cle: String): Long? {
    val primitive = this?.get(cle) as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    // Accepts 42 as well as 42.9, which is truncated to 42; an unreadable value gives null.
    return primitive.longOrNull
        ?: primitive.doubleOrNull?.toLong()
        ?: primitive.content.trim().toLongOrNull()
}

internal fun JsonObject?.reel(cle: String): Double? {
    val primitive = this?.get(cle) as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.doubleOrNull ?: primitive.content.trim().toDoubleOrNull()
}

internal fun JsonObject?.booleen(cle: String): Boolean {
    val primitive = this?.get(cle) as? JsonPrimitive ?: return false
    if (primitive is JsonNull) return false
    // Missing, null or unreadable values count as false; a number is true unless it is 0.
    return primitive.booleanOrNull ?: (primitive.longOrNull?.let { it != 0L } ?: false)
}

/**
 * Valide une URL externe destinée à être affichée ou ouverte dans un navigateur :
 * https imposé, taille bornée, hôte non vide, sans identifiant avant @ ni espace.
 * Renvoie l'URL nettoyée, sinon null.
 */
internal fun urlHttpsSure(u: String?): String? {
    val url = u?.trim().orEmpty()
    // Garde-fou de coût : une URL surdimensionnée est rejetée sans être analysée.
    if (!url.startsWith("https://", ignoreCase = true) || url.length > 1024) return null
    val autorite = url.substring(8).substringBefore('/').substringBefore('?').substringBefore('#')
    // Un identifiant utilisateur avant @ permet de déguiser le domaine réellement visité.
    if (autorite.isEmpty() || '@' in autorite) return null
    // Whitespace anywhere in the URL rejects it, not only in the authority.
    if (url.any(Char::isWhitespace)) return null
    return url
}

// Formes en appel direct, celles de la plupart des lecteurs : texte(o, cle) vaut o.texte(cle).
@JvmName("objetDe") internal fun objet(e: JsonElement?): JsonObject? = e.objet()
@JvmName("listeDe") internal fun liste(e: JsonElement?): JsonArray? = e.liste()
@JvmName("texteDe") internal fun texte(o: JsonObject?, cle: String): String? = o.texte(cle)
@JvmName("entierDe") internal fun entier(o: JsonObject?, cle: String): Long? = o.entier(cle)
@JvmName("reelDe") internal fun reel(o: JsonObject?, cle: String): Double? = o.reel(cle)
@JvmName("booleenDe") internal fun booleen(o: JsonObject?, cle: String): Boolean = o.booleen(cle)
/** La chaîne sous [cle] d'un objet peut-être absent, ou null si la valeur n'est pas une chaîne JSON. */
internal fun JsonObject?.chaineN(cle: String): String? = (this?.get(cle) as? JsonPrimitive)?.takeIf { it.isString }?.content
@JvmName("chaineDe") internal fun chaine(o: JsonObject?, cle: String): String? = o.chaineN(cle)
@JvmName("chaineNDe") internal fun chaineN(o: JsonObject?, cle: String): String? = o.chaineN(cle)
@JvmName("urlHttpsSureDe") internal fun String?.urlHttpsSure(): String? = urlHttpsSure(this)
