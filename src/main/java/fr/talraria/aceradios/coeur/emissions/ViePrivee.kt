package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte

import java.time.LocalDate

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * La « vie privée » d'un flux podcast : qui distribue réellement l'audio de l'émission et, quand le
 * flux les déclare, les signaux de suivi.
 */
public data class ViePrivee(
    /** Serveurs/éditeurs qui distribuent l'audio. */
    val serveurs: List<ServeurEditeur> = emptyList(),
    /** Signaux de suivi capturés, en texte libre. */
    val capte: List<String> = emptyList(),
    /** Le flux autorise l'insertion de publicités dynamiques. */
    val pubsDynamiques: Boolean? = null,
    /** Un identifiant est attribué à l'écoute. */
    val identifiantEcoute: Boolean? = null,
    /** Date de dernier contrôle de cette fiche (``YYYY-MM-DD``). Null = jamais vérifié. */
    val verifieLe: String? = null,
) {
    /**
     * Lignes prêtes à afficher — vide quand le flux n'a rien déclaré.
     */
    public fun lignes(): List<String> = buildList {
        serveurs.forEach { s ->
            val detail = listOfNotNull(s.role, s.hebergeur?.let { "hébergé par $it" }, s.pays)
                .joinToString(", ")
            // Example: « cdn.ex (diffusion, hébergé par H, FR) », or the host alone when no detail
            // is set.
            add(if (detail.isEmpty()) s.hote else "${s.hote} ($detail)")
        }
        addAll(capte)
        if (pubsDynamiques == true) add("Des publicités peuvent être insérées pour votre écoute.")
        if (identifiantEcoute == true) add("Un identifiant d'écoute est attribué à votre écoute.")
        // An explicit false is worth a line; a null flag, and pubsDynamiques at false, add
        // nothing.
        if (identifiantEcoute == false) add("Aucun identifiant d'écoute n'est attribué.")
    }

    /**
     * « Vérifié le 12/07/2026 » — null quand ``verifieLe`` vaut null ou n'est pas une date lisible.
     */
    public fun verifie(): String? {
        val iso = verifieLe ?: return null
        // Only the first ten characters are parsed, so a timestamp such as 2026-07-12T08:00 still
        // yields its date; an unparsable value gives null instead of throwing.
        val d = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return null
        return "Vérifié le %02d/%02d/%d".format(d.dayOfMonth, d.monthValue, d.year)
    }

    public companion object {
        public fun lire(o: JsonObject?): ViePrivee? {
            o ?: return null
            val vie = ViePrivee(
                serveurs = o["serveurs"].liste().orEmpty().mapNotNull { el ->
                    val s = el.objet() ?: return@mapNotNull null
                    ServeurEditeur(
                        hote = s.texte("hote")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                        role = s.texte("role")?.takeIf { it.isNotBlank() },
                        hebergeur = s.texte("hebergeur")?.takeIf { it.isNotBlank() },
                        pays = s.texte("pays")?.takeIf { it.isNotBlank() },
                    )
                },
                capte = o["capte"].liste().orEmpty().mapNotNull { el ->
                    (el as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf { it.isNotEmpty() }
                },
                pubsDynamiques = booleen(o, "pubs_dynamiques"),
                identifiantEcoute = booleen(o, "identifiant_ecoute"),
                verifieLe = o.texte("verifie_le")?.takeIf { it.isNotBlank() },
            )
            // lignes() ignores verifieLe, so an object that declares only a check date, or nothing
            // displayable, reads as null.
            return vie.takeIf { it.lignes().isNotEmpty() }
        }

        // Un champ booléen explicite garde sa valeur déclarée ; les textes « 0 »/« non » et « 1 »/« oui »
        // sont acceptés. Toute autre forme = inconnu.
        private fun booleen(o: JsonObject, cle: String): Boolean? {
            val p = o[cle] as? JsonPrimitive ?: return null
            // A JSON true or false, or that exact text, keeps its value; only other forms reach
            // the text mapping below.
            p.booleanOrNull?.let { return it }
            return when (p.content.lowercase()) {
                "0", "non" -> false
                "1", "oui" -> true
                else -> null
            }
        }

        /** Sérialisation sans champs null. */
        public fun ecrire(v: ViePrivee): JsonObject = buildJsonObject {
            put(
                "serveurs",
                buildJsonArray {
                    v.serveurs.forEach { s ->
                        add(
                            buildJsonObject {
                                put("hote", s.hote)
                                s.role?.let { put("role", it) }
                                s.hebergeur?.let { put("hebergeur", it) }
                                s.pays?.let { put("pays", it) }
                            },
                        )
                    }
                },
            )
            // serveurs and capte are always written, even empty; null flags and date are omitted,
            // so lire reads them back as null.
            put("capte", JsonArray(v.capte.map { JsonPrimitive(it) }))
            v.pubsDynamiques?.let { put("pubs_dynamiques", it) }
            v.identifiantEcoute?.let { put("identifiant_ecoute", it) }
            v.verifieLe?.let { put("verifie_le", it) }
        }
    }
}
