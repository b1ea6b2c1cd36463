/*
 * Implements the guided check after an update as pure functions on EtatVerifications, each
 * returning a changed copy. commencer builds the order of steps and turns on guide mode. repondre
 * records an answer and moves the position forward, precedente steps back, and quitter leaves the
 * guide while keeping the answers. encoder and decoder store the state as JSON and discard any
 * state from another version. rapport turns answers and crash texts into the text to send, and
 * adresseOrdinateur trims trailing slashes from base and URL-encodes the version.
 */
package fr.talraria.aceradios.coeur

import java.net.URLEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * La vérification guidée après une mise à jour : les transitions de [EtatVerifications], sa
 * forme enregistrée et le rapport à envoyer. Pur, sans Android.
 */
object VerificationGuidee {

    /** Coche [id] (résultat OK), ou le décoche s'il l'était. */
    fun basculer(e: EtatVerifications, id: String): EtatVerifications =
        if (e.resultats[id] == Resultat.OK) e.copy(resultats = e.resultats - id)
        else e.copy(resultats = e.resultats + (id to Resultat.OK))

    /** Un état vierge de la même version. */
    fun toutEffacer(e: EtatVerifications): EtatVerifications = EtatVerifications(e.version)

    /**
     * Lance le guide sur les points sans résultat de [liste], ceux que [demandees] nomment en
     * tête ; s'ils en ont tous un, sur toute la liste.
     */
    fun commencer(e: EtatVerifications, liste: List<Verification>, demandees: List<String>): EtatVerifications {
        // Points are taken in the order of liste, so that order is kept within each part below.
        val ids = liste.map { it.id }
        // Requested points come first. Ids in demandees that are not in liste are ignored.
        val ordonnes = ids.filter { it in demandees } + ids.filter { it !in demandees }
        // Example: ids [a, b, c], demandees [c] and an answer already given for a give ordonnes
        // [c, a, b] and ordre [c, b]. If every point has an answer, all of ordonnes is replayed.
        val ordre = ordonnes.filter { it !in e.resultats }.ifEmpty { ordonnes }
        // Starting again always goes back to the first step and unfolds the panel.
        return e.copy(ordre = ordre, position = 0, guide = true, replie = false)
    }

    /** Note [r] (et [note], si elle n'est pas vide) pour l'étape en cours, puis passe à la suivante. */
    fun repondre(e: EtatVerifications, r: Resultat, note: String?): EtatVerifications {
        // When there is no current step, nothing is recorded and the position does not move.
        val id = e.courante ?: return e
        // A blank note removes any earlier note for this point instead of storing an empty one.
        val texte = note?.trim()?.takeIf { it.isNotEmpty() }
        return e.copy(
            resultats = e.resultats + (id to r),
            notes = if (texte != null) e.notes + (id to texte) else e.notes - id,
            position = e.position + 1,
        )
    }

    /** Revient d'une étape ; sans effet à la première ou hors du guide. */
    fun precedente(e: EtatVerifications): EtatVerifications =
        if (!e.guide || e.position == 0) e else e.copy(position = e.position - 1)

    /** Quitte le guide ; les résultats restent. */
    fun quitter(e: EtatVerifications): EtatVerifications = e.copy(ordre = emptyList(), position = 0, guide = false)

    /** Forme enregistrée de [e]. */
    fun encoder(e: EtatVerifications): String = buildJsonObject {
        // The version is written so decoder can discard a state saved by another version.
        put("version", e.version)
        // Results are saved by enum name and read back by matching that name, so renaming a
        // Resultat entry drops saved answers of that value.
        putJsonObject("resultats") { e.resultats.forEach { (id, r) -> put(id, r.name) } }
        putJsonObject("notes") { e.notes.forEach { (id, n) -> put(id, n) } }
        putJsonArray("ordre") { e.ordre.forEach { add(JsonPrimitive(it)) } }
        put("position", e.position)
        put("guide", e.guide)
        put("replie", e.replie)
    }.toString()

    /** Relit [texte] ; un état illisible ou d'une autre version que [actuelle] repart de zéro. */
    fun decoder(texte: String, actuelle: String): EtatVerifications {
        // Text that does not parse as an object gives a fresh state for the current version.
        val o = analyser(texte).objet() ?: return EtatVerifications(actuelle)
        // A state from another version, or one with no version field, is discarded entirely,
        // answers included.
        if (o.texte("version") != actuelle) return EtatVerifications(actuelle)
        // Entries whose value is not a known Resultat name are dropped one by one, and the rest of
        // the state is kept.
        val resultats = o["resultats"].objet()?.entries.orEmpty().mapNotNull { (id, v) ->
            Resultat.entries.firstOrNull { it.name == (v as? JsonPrimitive)?.content }?.let { id to it }
        }.toMap()
        val notes = o["notes"].objet()?.entries.orEmpty().mapNotNull { (id, v) -> (v as? JsonPrimitive)?.content?.let { id to it } }.toMap()
        val ordre = o["ordre"].liste().orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
        // The position is clamped to 0..ordre.size; for example, a saved 7 with 3 steps becomes 3.
        val position = (o.entier("position") ?: 0L).toInt().coerceIn(0, ordre.size)
        // Guide mode is restored only when there is an order to follow, so a saved guide with an
        // empty order comes back closed.
        return EtatVerifications(actuelle, resultats, notes, ordre, position, o.booleen("guide") && ordre.isNotEmpty(), o.booleen("replie"))
    }

    /**
     * Le rapport en texte : version et appareil, chaque point avec son résultat et sa note, les
     * points demandés restés sans réponse, puis les plantages enregistrés.
     */
    fun rapport(
        version: String,
        appareil: String,
        liste: List<Verification>,
        resultats: Map<String, Resultat>,
        notes: Map<String, String>,
        demandees: List<String>,
        plantages: List<String>,
    ): String = buildString {
        appendLine("Version : $version")
        appendLine("Appareil : $appareil")
        for (v in liste) {
            // Points without an answer are left out of this section.
            val r = resultats[v.id] ?: continue
            appendLine()
            // Each answered point gives a line such as "[OK] id — text", where the text is the
            // point's faire field.
            appendLine("[${r.name}] ${v.id} — ${v.faire}")
            notes[v.id]?.let { appendLine("  Note : $it") }
        }
        // Requested ids without an answer are listed, including ids that are not in liste.
        val oubliees = demandees.filter { it !in resultats }
        if (oubliees.isNotEmpty()) {
            appendLine()
            appendLine("Demandées, sans réponse : ${oubliees.joinToString(", ")}")
        }
        plantages.forEach {
            appendLine()
            appendLine("--- Plantage ---")
            // Trailing line breaks are removed so that each crash block is followed by exactly one
            // line break.
            appendLine(it.trimEnd())
        }
    }

    /** L'adresse de la liste des vérifications de [version] sur le site de [base]. */
    fun adresseOrdinateur(base: String, version: String): String =
        base.trimEnd('/') + "/verifications.php?version=" + URLEncoder.encode(version, Charsets.UTF_8)
}
