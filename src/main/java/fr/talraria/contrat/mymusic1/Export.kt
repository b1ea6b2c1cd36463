/*
 * Describes the export package. The provider authority and permission names are the package name
 * plus a fixed suffix; for example, paquet "a.b" gives the authority "a.b.export". Manifeste lists
 * each table or file with its size and hash and checks that list before use. Ndjson writes each
 * table row as one compact JSON line with sorted keys.
 */
package fr.talraria.contrat.mymusic1

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Base64

/** Noms du fournisseur d'export d'une copie de la radio, tirés de son nom de paquet. */
object NomsExport {
    fun autorite(paquet: String): String = "$paquet.export"
    fun permission(paquet: String): String = "$paquet.permission.EXPORT"
}

@Serializable
enum class NatureRessource { TABLE, FICHIER }

/** Une ressource du paquet : sa taille, son `SHA-256` en hexadécimal minuscule, et pour une table son nombre de lignes. */
@Serializable
data class RessourceExportee(
    val nature: NatureRessource,
    val nom: String,
    val octets: Long,
    val sha256: String,
    val lignes: Long? = null,
)

/** Le manifeste d'un paquet `mymusic1` : la version du schéma de la base et les ressources. */
@Serializable
data class Manifeste(val versionBase: Int, val ressources: List<RessourceExportee>) {

    /** Déclenche [IllegalStateException] si une ressource est mal décrite ou nommée deux fois pour sa nature. */
    fun verifier() {
        ressources.forEach { r ->
            check(r.nom.isNotBlank()) { "ressource sans nom" }
            check(r.octets >= 0) { "taille négative : ${r.nom}" }
            // The hash must be exactly 64 lowercase hex characters; uppercase or a shorter value
            // fails.
            check(SHA256.matches(r.sha256)) { "empreinte invalide : ${r.nom}" }
            // A row count is required for a TABLE and forbidden for a FICHIER; any other pairing
            // fails.
            check((r.lignes != null) == (r.nature == NatureRessource.TABLE)) { "lignes mal renseignées : ${r.nom}" }
        }
        // Duplicates are keyed on nature and name together, so a table and a file may share a
        // name, but two tables named "titres" fail with "titres" in the message.
        val doublons = ressources.groupBy { it.nature to it.nom }.filterValues { it.size > 1 }.keys
        check(doublons.isEmpty()) { "ressources en double : ${doublons.map { it.second }}" }
    }

    /** Le JSON du manifeste, compact et toujours le même pour le même contenu. */
    fun versJson(): String = Json.encodeToString(this)

    private companion object {
        val SHA256 = Regex("[0-9a-f]{64}")
    }
}

/** Les lignes `ndjson` des tables : un objet JSON compact par ligne, clés triées. */
object Ndjson {
    /**
     * La ligne d'une rangée, sans son `\n`. Les nombres et textes restent tels quels, les octets
     * passent en Base64.
     */
    fun ligne(rangee: Map<String, Any?>): String = JsonObject(
        rangee.toSortedMap().mapValues { (_, v) ->
            when (v) {
                // Keys come out in natural string order: {b=1, a=null} gives {"a":null,"b":1}, and
                // the bytes 1, 2, 3 give "AQID".
                null -> JsonNull
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                is ByteArray -> JsonPrimitive(Base64.getEncoder().encodeToString(v))
                else -> JsonPrimitive(v.toString())
            }
        },
    ).toString()
}
