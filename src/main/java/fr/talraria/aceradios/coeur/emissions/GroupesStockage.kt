package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sérialisation JSON de l'état des groupes. Ce module ne sait ni lire ni écrire
 * de fichier : il encode et décode seulement.
 *
 * Format : `{ "format", "version", "groupes": [...], "declines": [...],
 * "refus": [...] }`. Les clés inconnues du fichier et d'un groupe survivent un
 * aller-retour (champ `inconnus`).
 */
object GroupesStockage {

    /** Version de format écrite. */
    const val FORMAT = 1

    /**
     * Keys listed here are decoded into fields and kept out of `inconnus`. A key that is written
     * but not listed here is also kept in `inconnus` on read.
     */
    private val CONNUS_RACINE = setOf("format", "version", "groupes", "declines", "refus")
    private val CONNUS_GROUPE = setOf("id", "nom", "membres", "mode")

    fun ecrire(e: EtatGroupes): String = buildJsonObject {
        // Les clés inconnues d'abord, les connues ensuite : une clé connue réécrite écrase l'éventuelle occurrence inconnue.
        e.inconnus?.forEach { (clef, valeur) -> put(clef, valeur) }
        put("format", FORMAT)
        put("version", e.version)
        put("groupes", JsonArray(e.groupes.map { g ->
            buildJsonObject {
                // Les clés inconnues d'un groupe d'abord, les connues ensuite.
                g.inconnus?.forEach { (clef, valeur) -> put(clef, valeur) }
                put("id", g.id)
                put("nom", g.nom)
                put("mode", g.mode.code)
                put("membres", JsonArray(g.membres.map { JsonPrimitive(it) }))
            }
        }))
        // The sets are sorted so the output does not depend on set order, which lets `precedent`
        // compare encodings as strings. Empty sets are omitted, and `lire` reads an absent key as
        // an empty set.
        if (e.declines.isNotEmpty())
            put("declines", JsonArray(e.declines.sorted().map { JsonPrimitive(it) }))
        if (e.refus.isNotEmpty())
            put("refus", JsonArray(e.refus.sorted().map { JsonPrimitive(it) }))
    }.toString()

    /**
     * Contenu → état. Un JSON absent, corrompu ou dont la racine n'est pas un
     * objet donne un état vide. Les doublons d'identifiant de groupe sont
     * écartés en gardant l'ordre : le premier l'emporte.
     */
    fun lire(texte: String?): EtatGroupes {
        if (texte == null) return EtatGroupes()
        val racine = objet(analyser(texte)) ?: return EtatGroupes()
        val groupes = liste(racine["groupes"]).orEmpty()
            .mapNotNull { groupe(objet(it)) }
            .distinctBy { it.id }
        val declines = textes(racine["declines"])
        val refus = textes(racine["refus"])
        // A missing or non-integer version reads as 0.
        val version = entier(racine, "version") ?: 0L
        return EtatGroupes(groupes, declines, refus, version, inconnus = reste(racine, CONNUS_RACINE))
    }

    private fun groupe(o: JsonObject?): GroupeEmissions? {
        o ?: return null
        // A group with a missing or blank id is dropped entirely.
        val id = texte(o, "id")?.takeIf { it.isNotBlank() } ?: return null
        return GroupeEmissions(
            id = id,
            nom = texte(o, "nom").orEmpty(),
            membres = textes(o["membres"], true).toList().distinct(),
            mode = ModeGroupe.de(texte(o, "mode")),
            inconnus = reste(o, CONNUS_GROUPE),
        )
    }

    /** Contenus des primitives d'un tableau (objets et tableaux ignorés), sans doublon ; [ordonne] garde l'ordre d'entrée (`membres`). */
    private fun textes(v: JsonElement?, ordonne: Boolean = false): Set<String> {
        val contenu = liste(v).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        return if (ordonne) LinkedHashSet(contenu) else contenu.toSet()
    }

    private fun reste(o: JsonObject, connus: Set<String>): JsonObject? =
        JsonObject(o.filterKeys { it !in connus }).takeIf { it.isNotEmpty() }

    /**
     * Contenu précédent à sauvegarder : `null` s'il ne diffère pas de [apres] ;
     * sinon l'ancien contenu, ou l'encodage d'un état vide si [avant] est absent.
     */
    fun precedent(avant: String?, apres: String): String? {
        // A missing previous content is compared with the encoding of an empty state. So saving an
        // empty state over nothing gives null and nothing is backed up.
        val a = avant ?: ecrire(EtatGroupes())
        return if (a == apres) null else a
    }
}
