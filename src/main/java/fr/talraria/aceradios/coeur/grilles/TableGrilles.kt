package fr.talraria.aceradios.coeur.grilles

import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.booleen
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Table déclarative des sources de grille, en lecture seule. Chaque source sert un ensemble de
 * stations (par `ids`, ou par un filtre `source`/`type`/`groupe`, et optionnellement `motif`). Elle dit
 * comment lire la grille (`lecture`), sa nature d'antenne, et, quand la grille est lue sur l'appareil,
 * son URL, son extraction, sa profondeur et ses hôtes d'images.
 */
class TableGrilles(
    val sources: List<JsonObject>,
    val relectureJours: Long = 30L,
    val saisons: List<String> = listOf("09", "01"),
    val absenceTitresS: Long = 600L
) {
    /** La règle qui couvre [st], ou null (station sans grille connue). */
    fun regleDe(st: HistoriqueOfficiel.StationRef): RegleGrille? {
        // Sources, then their selections, are tried in list order and the first match wins, so a
        // station covered twice takes the earlier source's rule.
        for (src in sources) {
            for (el in ((src["stations"] as? JsonArray) ?: JsonArray(emptyList()))) {
                val r = el as? JsonObject ?: continue
                if (!correspond(r, st)) continue
                val nom = src.texte("nom") ?: ""
                val lecture = src.texte("lecture") ?: ""
                val sansLien = src.booleen("sans_lien")
                // `libelle` est le nom tel qu'il apparaît dans la grille (repli : le nom).
                val libelle = src.texte("libelle")?.takeIf { it.isNotEmpty() } ?: nom
                val nature = r.texte("nature")
                // Lien de repli, absent quand la source est marquée `sans_lien`.
                val lien = if (sansLien) null else GrillesProgrammes.https(r.texte("lien"))
                val url = r.texte("url") ?: ""
                return when {
                    // Reading on the device needs an https URL; any other scheme downgrades the
                    // rule to "aucune".
                    lecture == "appareil" && url.startsWith("https://") ->
                        RegleGrille(
                            nom = nom,
                            libelle = libelle,
                            lecture = lecture,
                            nature = nature,
                            lien = lien,
                            url = url,
                            extraction = src.texte("extraction"),
                            // Profondeur de la grille : `jour` par défaut.
                            profondeur = src.texte("profondeur")?.takeIf { it.isNotEmpty() } ?: "jour",
                            hotesImages = (src["hotes_images"] as? JsonArray)
                                ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList(),
                            sansLien = sansLien
                        )
                    // `appareil` sans URL https : pas de lecture sur l'appareil.
                    lecture == "appareil" ->
                        RegleGrille(nom, libelle, "aucune", nature, lien)
                    else ->
                        RegleGrille(nom, libelle, lecture, nature, lien)
                }
            }
        }
        return null
    }

    /** La nature d'antenne renseignée (`parlee`/`mixte`), ou null si absente ou autre. */
    fun nature(st: HistoriqueOfficiel.StationRef): String? = regleDe(st)?.nature?.let { if (it == "parlee" || it == "mixte") it else null }

    /** Une sélection (`ids`, `source`, `type`, `groupe`, `motif`) ET-combinée correspond-elle à [st] ? */
    private fun correspond(r: JsonObject, st: HistoriqueOfficiel.StationRef): Boolean {
        val ids = r["ids"] as? JsonArray
        if (ids != null && ids.none { (it as? JsonPrimitive)?.content == st.id }) return false
        val motif = r.texte("motif")
        // An invalid regular expression counts as no match instead of throwing. The match is
        // partial: motif "fip" matches id "fip-rock" unless it is anchored.
        if (motif != null && runCatching { Regex(motif).containsMatchIn(st.id) }.getOrDefault(false).not()) return false
        for ((k, v) in listOf("source" to st.source, "groupe" to st.groupe, "type" to st.type)) {
            // A key that is present must equal the station's value; an absent key does not
            // constrain.
            if (r[k] != null && r.texte(k) != v) return false
        }
        // An element with no selection key matches every station.
        return true
    }

    companion object {
        val VIDE = TableGrilles(emptyList())
        fun lire(texte: String): TableGrilles {
            val racine = texte.analyser().objet() ?: return VIDE
            // Unparseable text, a non-object root or a missing `sources` array all give the empty
            // table.
            val sources = (racine["sources"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: return VIDE
            // An empty or absent list falls back to the "09", "01" seasons.
            val saisons = (racine["saisons"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?.ifEmpty { listOf("09", "01") } ?: listOf("09", "01")
            // Zero is treated like absence and falls back to the default; negative values are
            // kept.
            val relecture = racine.entier("relecture_jours")?.takeIf { it != 0L } ?: 30L
            val absence = racine.entier("absence_titres_s")?.takeIf { it != 0L } ?: 600L
            return TableGrilles(sources, relecture, saisons, absence)
        }
    }
}
