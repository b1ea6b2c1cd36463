/*
 * Converts followed-show records to a versioned JSON string and back. ecrire writes one object per
 * record, and leaves out optional keys whose values equal their defaults. lire restores those
 * defaults for absent keys, bounds some values and skips entries it cannot use. The two methods
 * must agree on key names and defaults.
 */
package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.reel
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * (Dé)sérialisation du texte JSON des émissions suivies.
 *
 * Format versionné (champ "format"). Les champs facultatifs sont
 * omis quand ils valent leur défaut (vitesse 1.0, sans_blancs null,
 * passé à 0…).
 */
object SuivisEmissions {
    /**
     * Written as "format" in every output, but lire never reads it back.
     */
    private const val VERSION = 1

    /**
     * Records are written in the collection's iteration order with no de-duplication. When an id
     * repeats, lire keeps only the first record with that id.
     */
    fun ecrire(suivis: Collection<SuiviEmission>): String = buildJsonObject {
        put("format", VERSION)
        put("suivis", buildJsonArray {
            suivis.forEach { s ->
                add(buildJsonObject {
                    put("id", s.id)
                    put("mode", s.mode.code)
                    put("depuis", s.depuis)
                    // Always written, even when the list is empty, so lire finds an array under
                    // "ecoutes".
                    put("ecoutes", JsonArray(s.ecoutes.map { kotlinx.serialization.json.JsonPrimitive(it) }))
                    s.enCours?.let { put("en_cours", it) }
                    put("position_ms", s.positionMs)
                    // Zero or negative values are omitted and read back as 0. lire also clamps to
                    // 0..120, so a stored 200 comes back as 120.
                    if (s.sautDebutS > 0) put("saut_debut_s", s.sautDebutS)
                    if (s.passeJusqua > 0L) put("passe_jusqua", s.passeJusqua)
                    // Left out at 1.0 and restored as 1.0 by lire, which passes every speed
                    // through VitessesEmission.regler.
                    if (s.vitesse != 1.0) put("vitesse", s.vitesse)
                    if (s.prioritaireDepuis > 0L) put("prioritaire_depuis", s.prioritaireDepuis)
                    s.sansBlancs?.let { put("sans_blancs", it) }
                    if (s.alias.isNotEmpty()) {
                        put("alias", buildJsonObject {
                            s.alias.forEach { (cle, nom) -> put(cle, nom) }
                        })
                    }
                    if (s.positionsParCle.isNotEmpty()) {
                        put("positions", buildJsonObject {
                            s.positionsParCle.forEach { (cle, ms) -> put(cle, ms) }
                        })
                    }
                    // Written only when an episode is in progress and there is a key or a positive
                    // duration. The embedded id ties the info to that episode: if en_cours is "a"
                    // but the info id is "b", lire drops the key and the duration.
                    if (s.enCours != null && (s.enCoursCle != null || s.enCoursDureeMs > 0L)) {
                        put("en_cours_info", buildJsonObject {
                            put("id", s.enCours)
                            s.enCoursCle?.let { put("cle", it) }
                            if (s.enCoursDureeMs > 0L) put("duree_ms", s.enCoursDureeMs)
                        })
                    }
                })
            }
        })
    }.toString()

    /**
     * Retourne une liste vide quand [texte] est null ou invalide. Les
     * entrées sans id sont ignorées, et pour un même id seul le premier
     * suivi est gardé.
     */
    fun lire(texte: String?): List<SuiviEmission> {
        // A null text, a root that objet rejects or a missing "suivis" list each give an empty
        // list rather than an exception.
        if (texte == null) return emptyList()
        val racine = objet(analyser(texte)) ?: return emptyList()
        val suivis = liste(racine["suivis"]) ?: return emptyList()
        return suivis.mapNotNull { element ->
            val obj = objet(element) ?: return@mapNotNull null
            // Entries whose id is missing or blank are skipped.
            val id = texte(obj, "id")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val enCours = texte(obj, "en_cours")
            // Les infos ne valent que pour l'épisode en cours.
            val info = objet(obj["en_cours_info"])?.takeIf { enCours != null && texte(it, "id") == enCours }
            // sans_blancs becomes true or false only for those exact strings, and null otherwise.
            // Alias values that are not primitives are skipped. Positions whose text is not a
            // whole number are dropped, so "1.5" is dropped while "1500" is kept.
            SuiviEmission(
                id = id,
                mode = ModeSuivi.de(texte(obj, "mode")),
                depuis = entier(obj, "depuis") ?: 0L,
                ecoutes = liste(obj["ecoutes"])
                    ?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }
                    ?: emptyList(),
                enCours = enCours,
                enCoursCle = info?.let { texte(it, "cle") },
                enCoursDureeMs = info?.let { entier(it, "duree_ms") } ?: 0L,
                positionMs = entier(obj, "position_ms") ?: 0L,
                sautDebutS = (entier(obj, "saut_debut_s") ?: 0L).toInt().coerceIn(0, 120),
                passeJusqua = entier(obj, "passe_jusqua") ?: 0L,
                vitesse = VitessesEmission.regler(reel(obj, "vitesse") ?: 1.0),
                prioritaireDepuis = entier(obj, "prioritaire_depuis") ?: 0L,
                sansBlancs = (obj["sans_blancs"] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toBooleanStrictOrNull(),
                alias = objet(obj["alias"])?.mapNotNull { (cle, valeur) ->
                    (valeur as? kotlinx.serialization.json.JsonPrimitive)?.content?.let { cle to it }
                }?.toMap() ?: emptyMap(),
                positionsParCle = objet(obj["positions"])?.mapNotNull { (cle, valeur) ->
                    (valeur as? kotlinx.serialization.json.JsonPrimitive)?.content?.toLongOrNull()?.let { cle to it }
                }?.toMap() ?: emptyMap(),
            )
        }.distinctBy { it.id }
    }
}
