package fr.talraria.aceradios.coeur.emissions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** La [CopieFlux] d'une émission en texte JSON, pour le cache sur disque. */
object CopiesFlux {

    fun ecrire(c: CopieFlux): String = buildJsonObject {
        c.etag?.let { put("etag", it) }
        c.modifie?.let { put("modifie", it) }
        put("verifie_le", c.verifieLe)
        put("echec_le", c.echecLe)
        c.etat?.let { put("etat", it.name) }
        put("ecartes", c.ecartes)
        put("assouplies", c.assouplies)
        put("gardes", JsonArray(c.gardes.map(::episode)))
        c.description?.let { put("description", it) }
        put("ecartes_liste", buildJsonArray {
            c.ecartesListe.forEach { add(buildJsonObject { put("episode", episode(it.episode)); put("raison", it.raison) }) }
        })
        c.blocage?.let { put("blocage", Blocage.ecrire(it)) }
        c.viePrivee?.let { put("vie_privee", ViePrivee.ecrire(it)) }
        c.flux?.let { put("flux", it) }
    }.toString()

    /** Un texte absent ou illisible donne une copie vide. */
    fun lire(texte: String?): CopieFlux {
        val o = texte?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonObject ?: return CopieFlux()
        return CopieFlux(
            etag = o.texte("etag"),
            modifie = o.texte("modifie"),
            verifieLe = o.nombre("verifie_le") ?: 0L,
            echecLe = o.nombre("echec_le") ?: 0L,
            etat = o.texte("etat")?.let { nom -> EtatFlux.entries.firstOrNull { it.name == nom } },
            ecartes = o.nombre("ecartes")?.toInt() ?: 0,
            assouplies = (o["assouplies"] as? JsonPrimitive)?.booleanOrNull ?: false,
            gardes = (o["gardes"] as? JsonArray).orEmpty().mapNotNull { episode(it) },
            description = o.texte("description"),
            ecartesListe = (o["ecartes_liste"] as? JsonArray).orEmpty().mapNotNull { el ->
                val e = el as? JsonObject ?: return@mapNotNull null
                EpisodeEcarte(episode(e["episode"]) ?: return@mapNotNull null, e.texte("raison").orEmpty())
            },
            blocage = Blocage.lire(o["blocage"] as? JsonObject),
            viePrivee = ViePrivee.lire(o["vie_privee"] as? JsonObject),
            flux = o.texte("flux"),
        )
    }

    private fun episode(e: Episode) = buildJsonObject {
        put("id", e.id)
        put("titre", e.titre)
        e.date?.let { put("date", it) }
        e.dureeS?.let { put("duree_s", it) }
        e.type?.let { put("type", it) }
        put("url", e.url)
        e.image?.let { put("image", it) }
        e.chapitres?.let { put("chapitres", it) }
        put("pubs", buildJsonArray {
            e.pubs.forEach { p ->
                add(buildJsonObject {
                    put("d", p.debutMs); put("f", p.finMs); put("s", p.source.code); put("c", p.confiance)
                    p.origine?.let { put("o", it) }
                })
            }
        })
        e.notes?.let { put("notes", it) }
        e.octets?.let { put("octets", it) }
        e.copie?.let { put("copie", it) }
    }

    /** Un épisode sans id, titre ou adresse est ignoré. */
    private fun episode(el: JsonElement?): Episode? {
        val o = el as? JsonObject ?: return null
        return Episode(
            id = o.texte("id") ?: return null,
            titre = o.texte("titre") ?: return null,
            date = o.nombre("date"),
            dureeS = o.nombre("duree_s"),
            type = o.texte("type"),
            url = o.texte("url") ?: return null,
            image = o.texte("image"),
            chapitres = o.texte("chapitres"),
            pubs = (o["pubs"] as? JsonArray).orEmpty().mapNotNull { p ->
                val q = p as? JsonObject ?: return@mapNotNull null
                PlagePub(
                    q.nombre("d") ?: return@mapNotNull null,
                    q.nombre("f") ?: return@mapNotNull null,
                    SourcePub.de(q.texte("s")),
                    (q["c"] as? JsonPrimitive)?.doubleOrNull ?: 1.0,
                    q.texte("o"),
                )
            },
            notes = o.texte("notes"),
            octets = o.nombre("octets"),
            copie = o.texte("copie"),
        )
    }

    private fun JsonObject.texte(cle: String) = (this[cle] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    private fun JsonObject.nombre(cle: String) = (this[cle] as? JsonPrimitive)?.longOrNull
}
