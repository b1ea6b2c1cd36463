/*
 * Turns the raw body of a radio station's history page or API response into a list of
 * HistoriqueOfficiel.Brut entries. extraire picks one private parser from the extraction key, and
 * each parser reads either JSON or regex-matched HTML. The JSON parsers share json and chaine, and
 * every regex lives in the constants at the bottom. Entries that cannot be read are usually
 * dropped one by one, while a missing top-level structure throws IllegalArgumentException so the
 * caller can tell that the format has changed.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Extractions des historiques officiels, une par format de page connu.
 *
 * [extraire] lève une erreur si l'extraction est inconnue ou si le
 * format attendu a disparu de la page.
 */
object ExtractionsOfficielles {

    /**
     * A null or unknown key falls into the else branch and throws. maintenant is passed only to
     * espace, because that page gives times without a date.
     */
    fun extraire(
        extraction: String?,
        corps: String,
        maintenant: Long,
    ): List<HistoriqueOfficiel.Brut> = when (extraction) {
        "skyrock-sons-diffuses" -> skyrock(corps)
        "lagardere-history" -> lagardere(corps)
        "m6-quel-est-ce-titre" -> m6(corps)
        "espace-radio-history" -> espace(corps, maintenant)
        "radioscoop-onair" -> radioscoop(corps)
        "radiomonitor-radio" -> radiomonitor(corps)
        "m40-history" -> m40(corps)
        "frequence3-playlist" -> frequence3(corps)
        else -> throw IllegalArgumentException("extraction inconnue : $extraction")
    }

    /**
     * Throws when analyser returns null or a bare primitive. A single unparseable M6 card
     * therefore makes the whole extraction fail rather than dropping that card.
     */
    private fun json(texte: String): JsonElement =
        analyser(texte)?.takeIf { it is JsonObject || it is JsonArray }
            ?: throw IllegalArgumentException("pas du JSON")

    /**
     * Returns the content only for a JSON string, so a number stored under k gives null.
     */
    private fun JsonObject.chaine(k: String): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun m40(corps: String): List<HistoriqueOfficiel.Brut> {
        // Unlike most of the other parsers, a missing or non-array "tracks" yields an empty list
        // instead of an error.
        val tracks =
            (json(corps) as? JsonObject)?.get("tracks") as? JsonArray ?: return emptyList()
        // Non-object elements are skipped, and every object becomes an entry even if all of its
        // fields are null.
        return tracks.mapNotNull { it as? JsonObject }.map { o ->
            HistoriqueOfficiel.Brut(
                epoch = HistoriqueOfficiel.epoch(o.chaine("played_at")),
                artiste = o.chaine("artist"),
                titre = o.chaine("title"),
                imageUrl = o.chaine("art"),
                url = o.chaine("artist_url"),
            )
        }
    }

    /** Skyrock embarque l'historique dans le JSON __NEXT_DATA__ de la
     *  page ; une entrée sans horodatage lisible est ignorée. */
    private fun skyrock(corps: String): List<HistoriqueOfficiel.Brut> {
        // The lazy pattern captures the body of the first __NEXT_DATA__ script tag, and json then
        // parses that body.
        val donnees = NEXT_DATA.find(corps)
            ?: throw IllegalArgumentException("__NEXT_DATA__ absent")
        // Any missing level along props.pageProps.initialLastSoundsData.sounds returns an empty
        // list. Only a missing script tag throws.
        val sounds = ((((json(donnees.groupValues[1]) as? JsonObject)
            ?.get("props") as? JsonObject)
            ?.get("pageProps") as? JsonObject)
            ?.get("initialLastSoundsData") as? JsonObject)
            ?.get("sounds") as? JsonArray ?: return emptyList()
        return sounds.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val info = o["info"] as? JsonObject ?: return@mapNotNull null
            val ts = info["start_ts"] as? JsonPrimitive ?: return@mapNotNull null
            // start_ts may be a number or a string. The trimmed fallback accepts padded text, so "
            // 1712.9 " gives 1712.9, and toLong then truncates it to 1712.
            val epoch = ts.doubleOrNull
                ?: ts.content.trim().toDoubleOrNull()
                ?: return@mapNotNull null
            // Plusieurs artistes : leurs noms, joints d'une virgule.
            val artistes = (o["artists"] as? JsonArray).orEmpty()
            HistoriqueOfficiel.Brut(
                epoch = epoch.toLong(),
                artiste = artistes.mapNotNull { (it as? JsonObject)?.chaine("name") }
                    .joinToString(", "),
                titre = info.chaine("title"),
                imageUrl = info.chaine("cover_mid_uri"),
                url = null,
            )
        }
    }

    /** Espace Radio ne donne que l'heure de diffusion ; la date se
     *  déduit de [maintenant]. */
    private fun espace(corps: String, maintenant: Long): List<HistoriqueOfficiel.Brut> =
        ESPACE_PISTE.findAll(corps).toList().mapIndexedNotNull { i, m ->
            // Bloc borné au début de la piste suivante.
            val fin = if (i + 1 < ESPACE_PISTE.findAll(corps).count())
                // The block for track i ends where the match for track i+1 begins, so its time and
                // cover are never taken from a neighbouring track.
                ESPACE_PISTE.findAll(corps).elementAt(i + 1).range.first
            else corps.length
            val bloc = corps.substring(m.range.last + 1, fin)
            // Only the first 4000 characters of the block are searched. A track with no time in
            // that range is dropped.
            val heure = ESPACE_HEURE.find(bloc.take(4000))
                ?: return@mapIndexedNotNull null
            val h = heure.groupValues[1].toInt()
            HistoriqueOfficiel.Brut(
                epoch = HeureParis.instant(h, heure.groupValues[2].toInt(), maintenant),
                artiste = m.groupValues[1],
                titre = m.groupValues[2],
                imageUrl = ESPACE_IMAGE.find(bloc.take(4000))
                    ?.groupValues?.get(1)?.let { Html.decoder(it) },
                url = null,
            )
        }

    /** M6 : une carte par morceau, ses données en JSON dans l'attribut
     *  data-qect-info. */
    private fun m6(corps: String): List<HistoriqueOfficiel.Brut> {
        // M6_INFO stops at the first double quote, so the captured value is the attribute with its
        // quotes still encoded as entities. Html.decoder turns it back into JSON.
        val brutes = M6_INFO.findAll(corps).map { it.groupValues[1] }.toList()
        // Aucune carte et aucun marqueur card-qect : le format a changé.
        if (brutes.isEmpty() && !corps.contains("card-qect")) {
            // The marker alone is enough to avoid the error. A page with card-qect but no data
            // attributes gives an empty list.
            throw IllegalArgumentException("cartes data-qect-info absentes")
        }
        return brutes.mapNotNull { raw ->
            val o = json(Html.decoder(raw)) as? JsonObject
                ?: return@mapNotNull null
            // Example: a start of 12345678 ms becomes 12345 s, and a duration of 215000 ms becomes
            // 215.0 s. A start given as a string or missing drops the entry.
            HistoriqueOfficiel.Brut(
                // start et duration sont en millisecondes.
                epoch = (((o["start"] as? JsonPrimitive)
                    ?.takeIf { !it.isString }?.doubleOrNull
                    ?: return@mapNotNull null) / 1000.0).toLong(),
                artiste = o.chaine("singer"),
                titre = o.chaine("title"),
                imageUrl = o.chaine("thumbnail"),
                url = null,
                dureeSec = (o["duration"] as? JsonPrimitive)
                    ?.takeIf { !it.isString }?.doubleOrNull?.let { it / 1000.0 },
            )
        }
    }

    private fun lagardere(corps: String): List<HistoriqueOfficiel.Brut> {
        val liste = (json(corps) as? JsonObject)?.get("nowplaying") as? JsonArray
            ?: throw IllegalArgumentException("nowplaying absent")
        return liste.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // raw is optional. Without it the type check passes and dureeSec stays null.
            val d = o["raw"] as? JsonObject
            // Une entrée typée autrement que « song » est écartée ; sans
            // type, elle est gardée.
            val type = d?.get("type")
            // A type that is not a primitive, or a JSON null whose content is "null", also differs
            // from "song" and is dropped.
            if (type != null && (type as? JsonPrimitive)?.content != "song")
                return@mapNotNull null
            HistoriqueOfficiel.Brut(
                epoch = HistoriqueOfficiel.epoch(o.chaine("time")),
                artiste = o.chaine("artist"),
                titre = o.chaine("title"),
                imageUrl = o.chaine("imageUrl"),
                url = null,
                dureeSec = d?.chaine("duration")
                    ?.let { HMS.matchEntire(it) }
                    ?.let {
                        // HMS must match the whole string. Example: "1:02:03" gives 3600 + 120 + 3
                        // = 3723.0 seconds, while a form like "02:03" gives a null duration.
                        it.groupValues[1].toInt() * 3600 +
                            it.groupValues[2].toInt() * 60 +
                            it.groupValues[3].toInt()
                    }?.toDouble(),
            )
        }
    }

    private fun frequence3(corps: String): List<HistoriqueOfficiel.Brut> {
        // Sans clé « tracks », le format de la réponse a changé.
        val o = json(corps) as? JsonObject
        // The key must exist. A present "tracks" that is not an array still passes this check and
        // yields an empty list through orEmpty.
        if (o == null || "tracks" !in o) {
            throw IllegalArgumentException("tracks absent")
        }
        // Example: a JSON number 1234.7 gives epoch 1234. A quoted date or a boolean drops the
        // entry. The cover300 image is preferred and cover200 is the fallback.
        return (o["tracks"] as? JsonArray).orEmpty().mapNotNull { el ->
            val t = el as? JsonObject ?: return@mapNotNull null
            // Seule une date numérique est retenue ; sinon l'entrée est
            // ignorée.
            HistoriqueOfficiel.Brut(
                epoch = ((t["date"] as? JsonPrimitive)
                    ?.takeIf { !it.isString && it.content != "true" && it.content != "false" }
                    ?.doubleOrNull ?: return@mapNotNull null).toLong(),
                artiste = t.chaine("artist"),
                titre = t.chaine("title"),
                imageUrl = t.chaine("cover300") ?: t.chaine("cover200"),
                url = null,
            )
        }
    }

    private fun radioscoop(corps: String): List<HistoriqueOfficiel.Brut> {
        // The duration string is handed to OnAirScoop.duree, and the result is converted to
        // seconds as a Double when present.
        val titres = (json(corps) as? JsonObject)?.get("result") as? JsonArray
            ?: throw IllegalArgumentException("result absent")
        return titres.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            HistoriqueOfficiel.Brut(
                epoch = HistoriqueOfficiel.epoch(o.chaine("time")),
                artiste = o.chaine("artist"),
                titre = o.chaine("title"),
                imageUrl = o.chaine("artwork"),
                url = null,
                dureeSec = OnAirScoop.duree(o.chaine("duration"))?.toDouble(),
            )
        }
    }

    /** RadioMonitor : le tableau « Les dernières musiques diffusées » de
     *  la page HTML ; les dates sont à l'heure de Paris. */
    private fun radiomonitor(corps: String): List<HistoriqueOfficiel.Brut> {
        val t = corps.indexOf("Les dernières musiques diffusées")
        if (t < 0) throw IllegalArgumentException("tableau des dernières musiques absent")
        // The scan is limited to the text between the heading and the first </table> after it, or
        // to the end of the page. Rows from other tables are not read.
        val fin = corps.indexOf("</table>", t).takeIf { it > 0 } ?: corps.length
        return RM_LIGNE.findAll(corps.substring(t, fin)).mapNotNull { l ->
            val col = RM_CELLULE.findAll(l.groupValues[1]).map { it.groupValues[1] }.toList()
            // Cells are read in order: image, artist, title, date. Rows with fewer than four td
            // cells, such as header rows, are skipped.
            if (col.size < 4) return@mapNotNull null
            val date = RM_DATE.find(col[3]) ?: return@mapNotNull null
            // The captured groups are day, month, year, hour and minute. They are passed to
            // HeureParis.date as year, month, day, hour and minute.
            val g = date.groupValues
            // Artist trace: "<a>A</a> ,<a>B</a>" becomes " A  , B " once tags are replaced, then "
            // A, B " after VIRGULE, and "A, B" after trim.
            HistoriqueOfficiel.Brut(
                epoch = HeureParis.date(
                    g[3].toInt(), g[2].toInt(), g[1].toInt(), g[4].toInt(), g[5].toInt(),
                ),
                artiste = col[1].replace(BALISE, " ").replace(VIRGULE, ", ")
                    .trim(' ', ',', '\n', '\t', '\r'),
                titre = col[2].replace(BALISE, " "),
                imageUrl = RM_IMAGE.find(col[0])?.groupValues?.get(1)?.let { Html.decoder(it) },
                url = null,
            )
        }.toList()
    }

    private const val RM_SECTION = "Les dernières musiques diffusées"
    private val NEXT_DATA = Regex("""<script id="__NEXT_DATA__"[^>]*>(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)
    private val HMS = Regex("""^(\d{1,2}):(\d{2}):(\d{2})$""")
    private val M6_INFO = Regex("""data-qect-info="([^"]*)"""")
    private val RM_LIGNE = Regex("""<tr>(.*?)</tr>""", RegexOption.DOT_MATCHES_ALL)
    private val RM_CELLULE = Regex("""<td[^>]*>(.*?)</td>""", RegexOption.DOT_MATCHES_ALL)
    private val RM_DATE = Regex("""(\d{2})/(\d{2})/(\d{4}) à (\d{2}):(\d{2})""")
    /**
     * The src attribute must be preceded by whitespace inside the img tag.
     */
    private val RM_IMAGE = Regex("""<img[^>]*\ssrc="([^"]+)"""")
    private val BALISE = Regex("<[^>]+>")
    private val VIRGULE = Regex("\\s*,\\s*")
    private val ESPACE_PISTE =
        Regex("""data-track-index="\d+"\s+data-artist="([^"]*)"\s+data-title="([^"]*)"""")
    /**
     * Matches an H:MM or HH:MM time closing an element whose class ends in text-muted.
     */
    private val ESPACE_HEURE = Regex("""text-muted">\s*(\d{1,2}):(\d{2})\s*<""")
    /**
     * Captures the src of an img that directly follows the history-cover element.
     */
    private val ESPACE_IMAGE = Regex("""class="mr-3 history-cover"[^>]*>\s*<img src="([^"]+)"""")
}
