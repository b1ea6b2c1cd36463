/*
 * Holds the podcast synchronisation state and converts it to and from a single JSON string. ecrire
 * writes each field under a snake_case key, with maps as nested objects and sets and questions as
 * arrays. lire does the reverse: a missing or wrongly typed value falls back to the constructor
 * default, and entries it cannot parse are dropped one by one instead of failing the whole read.
 * The keys in both methods must stay identical, because a key renamed on only one side resets that
 * field to its default on the next read.
 */
package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * État persistant de la synchronisation des podcasts, écrit et relu sous forme de JSON.
 */
internal data class EtatPodcasts(
    val consentement: Boolean? = null,
    val accord: Boolean = false,
    val decalageMs: Long = 0,
    val refuseJusqua: Long = 0,
    val serveurActif: Boolean = true,
    val serveurConnu: Boolean = false,
    val suivies: Map<String, ElementPodcast> = emptyMap(),
    val idParRef: Map<String, String> = emptyMap(),
    val episodes: Map<String, EpisodeRegistre> = emptyMap(),
    val idsEpisode: Map<String, String> = emptyMap(),
    val file: ElementPodcast? = null,
    val ouverture: Long = 0,
    val connus: Map<String, ConnuPodcast> = emptyMap(),
    val envoyes: Map<String, Long> = emptyMap(),
    val arrets: Set<String> = emptySet(),
    val questions: List<QuestionRecul> = emptyList(),
    val recales: Set<String> = emptySet(),
    val relireTout: Boolean = false,
) {

    /**
     * Nullable fields (consentement, file, and ecoute/ecouteMaj in connus) are left out when null
     * rather than written as JSON null, so lire finds them absent and restores null.
     */
    fun ecrire(): String = buildJsonObject {
        put("format", 1)
        // Omitting the key keeps the three states apart: absent reads back as null, while true and
        // false read back as themselves.
        consentement?.let { put("consentement", it) }
        put("accord", accord)
        put("decalage_ms", decalageMs)
        put("refuse_jusqua", refuseJusqua)
        put("serveur_actif", serveurActif)
        put("serveur_connu", serveurConnu)
        put("ouverture", ouverture)
        put("relire_tout", relireTout)
        put("suivies", buildJsonObject { suivies.forEach { (k, v) -> put(k, v.json()) } })
        put("id_par_ref", buildJsonObject { idParRef.forEach { (k, v) -> put(k, v) } })
        put("episodes", buildJsonObject { episodes.forEach { (k, v) -> put(k, v.json()) } })
        put("ids_episode", buildJsonObject { idsEpisode.forEach { (k, v) -> put(k, v) } })
        file?.let { put("file", it.json()) }
        // Each connus entry uses the short keys h, ec and ecm; lire discards any entry whose "h"
        // is missing or not text.
        put("connus", buildJsonObject {
            connus.forEach { (k, v) ->
                put(k, buildJsonObject {
                    put("h", v.h)
                    v.ecoute?.let { put("ec", it) }
                    v.ecouteMaj?.let { put("ecm", it) }
                })
            }
        })
        put("envoyes", buildJsonObject { envoyes.forEach { (k, v) -> put(k, v) } })
        // Sets are written as arrays in their iteration order; lire rebuilds a Set, so a repeated
        // value collapses to one.
        put("arrets", buildJsonArray { arrets.forEach { add(JsonPrimitive(it)) } })
        put("recales", buildJsonArray { recales.forEach { add(JsonPrimitive(it)) } })
        put("questions", buildJsonArray {
            questions.forEach { q ->
                add(buildJsonObject {
                    put("cle", q.cle)
                    put("emission", q.emission)
                    put("episode", q.episode)
                    put("titre", q.titre)
                    put("ici_ms", q.iciMs)
                    put("la_bas_ms", q.laBasMs)
                    put("appareil", q.appareil)
                    // recu is required on reading, so a question whose recu EpisodeRegistre.depuis
                    // rejects is lost on the next read.
                    put("recu", q.recu.json())
                })
            }
        })
    }.toString()

    companion object {
        // Returns the default when the key is absent, not a primitive, or not a strict boolean
        // literal; for example "serveur_actif": "yes" reads back as true.
        private fun JsonObject.bool(c: String, defaut: Boolean) =
            (this[c] as? JsonPrimitive)?.booleanOrNull ?: defaut

        // A null receiver gives an empty map, and any entry for which ElementPodcast.depuis
        // returns null is skipped instead of aborting the read.
        private fun JsonObject?.elements() =
            this?.mapNotNull { (k, v) -> ElementPodcast.depuis(objet(v))?.let { k to it } }?.toMap()
                .orEmpty()

        // Keeps only string primitives; a number or boolean value such as 5 is dropped, not
        // converted to text.
        private fun JsonObject?.textes() =
            this?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it } }
                ?.toMap().orEmpty()

        // A null text, or one for which objet returns null, yields a state built entirely from the
        // constructor defaults.
        fun lire(texte: String?): EtatPodcasts {
            if (texte == null) return EtatPodcasts()
            val o = objet(analyser(texte)) ?: return EtatPodcasts()
            return EtatPodcasts(
                consentement = (o["consentement"] as? JsonPrimitive)?.booleanOrNull,
                accord = o.bool("accord", false),
                decalageMs = o.entier("decalage_ms") ?: 0,
                refuseJusqua = o.entier("refuse_jusqua") ?: 0,
                serveurActif = o.bool("serveur_actif", true),
                serveurConnu = o.bool("serveur_connu", false),
                suivies = objet(o["suivies"]).elements(),
                idParRef = objet(o["id_par_ref"]).textes(),
                episodes = objet(o["episodes"])?.mapNotNull { (k, v) ->
                    objet(v)?.let { EpisodeRegistre.depuis(it) }?.let { k to it }
                }?.toMap().orEmpty(),
                idsEpisode = objet(o["ids_episode"]).textes(),
                file = ElementPodcast.depuis(objet(o["file"])),
                ouverture = o.entier("ouverture") ?: 0,
                connus = objet(o["connus"])?.mapNotNull { (k, v) ->
                    val c = objet(v) ?: return@mapNotNull null
                    // A connus entry survives only if it is an object with a text "h"; ec and ecm
                    // stay null when they are absent or mistyped.
                    k to ConnuPodcast(
                        h = c.texte("h") ?: return@mapNotNull null,
                        ecoute = (c["ec"] as? JsonPrimitive)?.booleanOrNull,
                        ecouteMaj = c.entier("ecm"),
                    )
                }?.toMap().orEmpty(),
                envoyes = objet(o["envoyes"])?.mapNotNull { (k, v) ->
                    ((v as? JsonPrimitive)?.content?.toLongOrNull() ?: return@mapNotNull null).let { k to it }
                }?.toMap().orEmpty(),
                arrets = liste(o["arrets"])?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet().orEmpty(),
                recales = liste(o["recales"])?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet().orEmpty(),
                questions = liste(o["questions"])?.mapNotNull {
                    // Array items that are not objects are skipped.
                    val q = objet(it) ?: return@mapNotNull null
                    // Only cle and recu are mandatory; missing texts become empty strings and
                    // missing times become 0.
                    QuestionRecul(
                        cle = q.texte("cle") ?: return@mapNotNull null,
                        emission = q.texte("emission").orEmpty(),
                        episode = q.texte("episode").orEmpty(),
                        titre = q.texte("titre").orEmpty(),
                        iciMs = q.entier("ici_ms") ?: 0,
                        laBasMs = q.entier("la_bas_ms") ?: 0,
                        appareil = q.texte("appareil").orEmpty(),
                        recu = objet(q["recu"])?.let { EpisodeRegistre.depuis(it) } ?: return@mapNotNull null,
                    )
                }.orEmpty(),
                relireTout = o.bool("relire_tout", false),
            )
        }
    }
}
