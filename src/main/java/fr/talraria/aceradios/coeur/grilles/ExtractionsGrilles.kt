/*
 * Turns the text of each station's programme page into a list of BrutGrille entries, and extraire
 * picks the parser from the extraction name. Each parser cuts the page into blocks by splitting or
 * with regexes, then takes the start, end, title, host, image and link from each block. Radio
 * France and Radio Classique read Unix epochs directly. The other parsers build Ligne values on
 * clock time and let jourSuivi place them on dates, anchored on the current instant or on the
 * page's day headers. Every regex goes through rx, so `\d`, `\s` and `\w` also match Unicode
 * digits, spaces and letters.
 */
package fr.talraria.aceradios.coeur.grilles

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extraction des grilles de programmes de chaque radio depuis sa page programmes.
 *
 * Les horaires (`H:MM`, `HH:MM`, `20h00` ou `20H00`) sont placés sur le jour de la grille ; une
 * heure de début inférieure à la précédente fait passer au lendemain (minuit passé).
 */
object ExtractionsGrilles {

    /**
     * These are the bodies of character classes that unicode puts in place of `\d`, `\s` and `\w`.
     * They carry no brackets, so they also fit inside an existing class.
     */
    private const val CHIFFRE = "\\p{Nd}"
    private const val ESPACE = "\\s\\p{Z}\\u0085\\u001C-\\u001F"
    /**
     * Captures the inside of a double-quoted string in which a backslash escapes the next
     * character, so `\"` does not end the capture.
     */
    private const val JS = "\"((?:[^\"\\\\]|\\\\.)*)\""
    private const val MOT = "\\p{L}\\p{N}_"

    /**
     * One programme on clock time, as (hour, minute) pairs, before it has a date. The end can be
     * null when the page gives none.
     */
    private class Ligne(val debut: Pair<Int, Int>, val fin: Pair<Int, Int>?, val titre: String?, val animateur: String?, val image: String?, val lien: String?)

    val JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
    val MOIS = listOf("janvier", "février", "mars", "avril", "mai", "juin",
        "juillet", "août", "septembre", "octobre", "novembre", "décembre")
    /**
     * Matches an hour of one or two digits and two digits of minutes, with `h`, `H` or `:` between
     * them and optional spaces, such as `20h00` or `9 : 30`.
     */
    private val HM = rx("(\\d{1,2})\\s*[hH:]\\s*(\\d{2})")
    /**
     * Any tag. Callers replace tags with a space so that the words on either side stay apart.
     */
    private val BALISES = rx("<[^>]+>")

    /** Extrait la grille selon l'extraction nommée ; lève [IllegalArgumentException] si elle est inconnue. */
    fun extraire(extraction: String?, corps: String, maintenant: Long): List<BrutGrille> =
        when (extraction) {
            "rtl-grille" -> rtl(corps, maintenant)
            "sudradio-programmes" -> sudradio(corps, maintenant)
            "rmc-grille" -> rmc(corps, maintenant)
            "radiofrance-grille" -> radiofrance(corps)
            "radioclassique-grille" -> radioclassique(corps)
            "europe1-grille" -> europe1(corps, maintenant)
            else -> throw IllegalArgumentException("extraction inconnue : $extraction")
        }

    // -- Mécanisme commun -------------------------------------------------------------------

    private fun rx(motif: String, dotall: Boolean = false): Regex =
        if (dotall) Regex(unicode(motif, true), RegexOption.DOT_MATCHES_ALL) else Regex(unicode(motif, false))

    /**
     * Rend `\d`, `\s` et `\w` sensibles à l'Unicode (entre crochets ou non) et, hors
     * DOT_MATCHES_ALL, empêche `.` de franchir un saut de ligne.
     */
    internal fun unicode(motif: String, dotall: Boolean): String {
        // Reads the pattern one character at a time and handles an escape as a pair. Because of
        // this, `\[` does not start a class and `\\` does not escape the character after it. For
        // example, `\d+` becomes `[\p{Nd}]+`, while `[\d-]` becomes `[\p{Nd}-]`.
        val sb = StringBuilder()
        var i = 0
        var dansClasse = false
        while (i < motif.length) {
            val c = motif[i]
            if (c == '\\' && i + 1 < motif.length) {
                val suivant = motif[i + 1]
                val classe = when (suivant) {
                    'd' -> CHIFFRE
                    's' -> ESPACE
                    'w' -> MOT
                    else -> null
                }
                if (classe == null) {
                    sb.append(c).append(suivant)
                } else if (dansClasse) {
                    sb.append(classe)
                } else {
                    sb.append('[').append(classe).append(']')
                }
                i += 2
                continue
            }
            if (c == '[' && !dansClasse) {
                dansClasse = true
            } else if (c == ']' && dansClasse) {
                dansClasse = false
            }
            // Outside a class, and when DOT_MATCHES_ALL is off, `.` becomes `[^\n]`, which matches
            // any character except `\n`.
            if (c == '.' && !dansClasse && !dotall) sb.append("[^\\n]") else sb.append(c)
            i++
        }
        return sb.toString()
    }

    /**
     * Takes the first time found anywhere in the text, and a null text yields null. Hour 24 wraps
     * to 0, so `24h00` gives (0, 0). An hour above 24 or minutes above 59 gives null, so `25:10`
     * is rejected.
     */
    internal fun hm(texte: String?): Pair<Int, Int>? {
        val m = HM.find(texte ?: "") ?: return null
        val h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        return if (h <= 24 && mi <= 59) (h % 24) to mi else null
    }

    /**
     * Compares the hour first, then the minute, so that `<` and `<=` work on (hour, minute) pairs
     * in jourSuivi.
     */
    private operator fun Pair<Int, Int>.compareTo(o: Pair<Int, Int>): Int =
        compareValuesBy(this, o, { it.first }, { it.second })

    /**
     * Finds the first element whose class attribute holds classe as a whole word. It captures
     * lazily, across lines, up to the first closing tag named balise, and by default any tag name
     * ends the capture. Inner tags become spaces and the result is not trimmed. classe is put into
     * the regex without escaping.
     */
    private fun balise(classe: String, bloc: String, balise: String = "\\w+"): String? {
        val re = rx("class=\"[^\"]*\\b$classe\\b[^\"]*\"[^>]*>(.*?)</$balise>", dotall = true)
        return re.find(bloc)?.groupValues?.get(1)?.let { BALISES.replace(it, " ") }
    }

    /**
     * Returns the first capture group of the first match, or null when nothing matches.
     */
    private fun groupe(motif: String, s: String, dotall: Boolean = false): String? =
        rx(motif, dotall).find(s)?.groupValues?.get(1)

    /** Décodage d'une chaîne JSON, avec repli sur le simple remplacement de `\"` et `\'`. */
    private fun js(s: String): String = runCatching {
        (Json.parseToJsonElement("\"$s\"") as JsonPrimitive).content
    }.getOrElse { s.replace("\\\"", "\"").replace("\\'", "'") }

    /**
     * Expects the lines in page order and keeps a running date. A start earlier than the previous
     * one moves the date on by one day, and an equal start does not. An end at or before its own
     * start falls on the next day. For example, 22:00–00:00 then 00:00–06:00 gives the first end
     * and the second start on the next day.
     */
    private fun jourSuivi(heures: List<Ligne>, jour: LocalDate): List<BrutGrille> {
        var date = jour
        var precedent: Pair<Int, Int>? = null
        return heures.map {
            val p = precedent
            if (p != null && it.debut < p) date = date.plusDays(1)
            precedent = it.debut
            BrutGrille(
                GrillesProgrammes.instantParis(date, it.debut.first, it.debut.second),
                it.fin?.let { f ->
                    val d = if (f <= it.debut) date.plusDays(1) else date
                    GrillesProgrammes.instantParis(d, f.first, f.second)
                },
                it.titre, it.animateur, it.image, it.lien,
            )
        }
    }

    /**
     * The local date of maintenant, as given by GrillesProgrammes.local.
     */
    private fun aujourdhui(maintenant: Long): LocalDate = GrillesProgrammes.local(maintenant).toLocalDate()

    // -- Extractions d'ensemble -------------------------------------------------------------

    private fun radiofrance(corps: String): List<BrutGrille> {
        // Reads the programme data from the text after `programs:[` and splits it on
        // `startTimeUnix:`, which leaves one block per programme after drop(1). The start is the 9
        // to 11 digit number that must open the block. No end is given.
        val i = corps.indexOf("programs:[")
        if (i < 0) throw IllegalArgumentException("programs absent")
        val epoch = rx("(\\d{9,11})")
        val titres = rx("titleProps:\\{href:$JS,text:$JS,title:$JS")
        val visuel = rx("visual:\\{id:\"([0-9a-f-]{36})\"")
        val alt = rx("\\balt:$JS")
        return corps.substring(i).split("startTimeUnix:").drop(1).mapNotNull { bloc ->
            val de = epoch.matchAt(bloc, 0) ?: return@mapNotNull null
            // Groups 1, 2 and 3 are href, text and title. The name comes from title and the link
            // from href.
            val titre = titres.find(bloc)
                ?: return@mapNotNull null
            val nom = js(titre.groupValues[3]).trim()
            val v = visuel.find(bloc)
            // Looks for the alt text only after the visual id, so it belongs to that image. With
            // no visual, it searches an empty string and finds no host.
            val apres = if (v != null) bloc.substring(v.range.first) else ""
            val a = alt.find(apres)?.let { js(it.groupValues[1]) }
            // L'« alt » répète le titre avant l'animateur.
            val animateur = a?.takeIf { it.startsWith("$nom - ") }?.substring(nom.length + 3)
            val lien = js(titre.groupValues[1])
            BrutGrille(
                de.groupValues[1].toLong(), null, nom, animateur,
                v?.let { "https://www.radiofrance.fr/pikapi/images/${it.groupValues[1]}/200x200" },
                lien.takeIf { it.startsWith("/") }?.let { "https://www.radiofrance.fr$it" },
            )
        }
    }

    private fun rtl(corps: String, maintenant: Long): List<BrutGrille> {
        // The `[ "]` after `programme-card` keeps classes such as `programme-card__title` from
        // starting a new card, and drop(1) removes the text before the first card.
        val cartes = rx("<div class=\"programme-card[ \"]").split(corps).drop(1)
        if (cartes.isEmpty()) throw IllegalArgumentException("cartes programme-card absentes")
        val heures = cartes.mapNotNull { carte ->
            val visible = carte.split("<details")[0]
            val debut = balise("programme-card__time", visible)?.takeIf { it.isNotEmpty() }
                ?: balise("programme-card__live-time", visible)
            val titre = balise("programme-card__title", visible, "h3")
            // The time must be a range. For example, `20h00 - 21h00` gives (20, 0) as the start
            // and (21, 0) as the end. An unreadable end stays null, while an unreadable start
            // drops the card.
            if (debut.isNullOrEmpty() || titre.isNullOrEmpty() || "-" !in debut) return@mapNotNull null
            Ligne(
                hm(debut.substringBefore("-"))
                    ?: return@mapNotNull null,
                hm(debut.substringAfter("-")),
                titre,
                balise("programme-card__hosts", visible),
                groupe("<img[^>]*\\bsrc=\"([^\"]+)\"", visible),
                groupe("<a href=\"([^\"]+)\"", visible),
            )
        }
        return jourSuivi(heures, aujourdhui(maintenant))
    }

    private fun rmc(corps: String, maintenant: Long): List<BrutGrille> {
        // Ancrage par le jour réellement affiché.
        val jours = rx("class=\"day_title\">([^<]+)<").findAll(corps)
            .map { it.groupValues[1].trim().lowercase() }.toList()
        if (jours.isEmpty() || jours[0] !in JOURS) throw IllegalArgumentException("jours absents")
        val aujourd = aujourdhui(maintenant)
        // dayOfWeek.value minus 1 gives the index in JOURS, where Monday is 0. The range from
        // yesterday to five days ahead covers seven days, so first always finds the day of the
        // first title. For example, on a Wednesday the title `mardi` gives yesterday.
        val lundi = (-1L..5L).map { aujourd.plusDays(it) }.first { it.dayOfWeek.value - 1 == JOURS.indexOf(jours[0]) }
        // No end time is read. All blocks are dated from the single anchor, so later days come
        // only from the start-time rollover in jourSuivi.
        val heures = corps.split("class=\"grille_hours_content\"").drop(1).mapNotNull { bloc ->
            Ligne(
                hm(balise("grille_date", bloc, "div"))
                    ?: return@mapNotNull null,
                null,
                balise("grille_title", bloc, "h3")?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null,
                null,
                groupe("<noscript><img src=\"([^\"]+)\"", bloc)
                    ?: groupe("data-srcset=\"(\\S+)", bloc),
                groupe("class=\"btn_section\"><a href=\"([^\"]+)\"", bloc),
            )
        }
        return jourSuivi(heures, lundi)
    }

    private fun europe1(corps: String, maintenant: Long): List<BrutGrille> {
        val sections = rx("<section\\s+id=\"panel-(\\w+)\"").findAll(corps).toList()
        if (sections.isEmpty()) throw IllegalArgumentException("panneaux absents")
        val aujourd = aujourdhui(maintenant)
        // The Monday of the current week. Each panel adds its weekday's index in JOURS to this
        // date.
        val lundi = aujourd.minusDays(aujourd.dayOfWeek.value - 1L)
        return sections.mapIndexedNotNull { i, m ->
            val jour = m.groupValues[1].lowercase()
            if (jour !in JOURS) return@mapIndexedNotNull null
            // A panel's text runs from the end of its section tag up to the next section, or to
            // the end of the page.
            val fin = if (i + 1 < sections.size) sections[i + 1].range.first else corps.length
            val tranche = corps.substring(m.range.last + 1, fin)
            val heures = tranche.split("class=\"week-programme\"").drop(1).mapNotNull { bloc ->
                val debut = balise("horaires-item-programme", bloc, "div")
                val titre = balise("title-item-programme", bloc, "p")
                if (debut.isNullOrEmpty() || titre.isNullOrEmpty() || "-" !in debut) return@mapNotNull null
                Ligne(
                    hm(debut.substringBefore("-")) ?: return@mapNotNull null,
                    hm(debut.substringAfter("-")),
                    titre,
                    balise("author-item-programme", bloc, "p"),
                    groupe("<img src=\"([^\"]+)\"", bloc),
                    groupe("<a href=\"([^\"]+)\"", bloc).orEmpty()
                        .let { l -> l.takeIf { it.startsWith("/") }?.let { "https://www.europe1.fr$it" } },
                )
            }
            // Each panel is dated on its own, so a rollover does not carry from one day into the
            // next.
            jourSuivi(heures, lundi.plusDays(JOURS.indexOf(jour).toLong()))
        }.flatten()
    }

    private fun sudradio(corps: String, maintenant: Long): List<BrutGrille> {
        val jours = corps.split("class=\"sud_planning_titre_jour\">")
        if (jours.size < 2) throw IllegalArgumentException("jours absents")
        val aujourd = aujourdhui(maintenant)
        // The header is read as a weekday word, a day number and a month name, such as `lundi 12
        // janvier`. The month must be in MOIS.
        val entete = rx("\\s*\\w+\\s+(\\d{1,2})\\s+([^\\s<]+)")
        return jours.drop(1).map { bloc ->
            val t = entete.matchAt(bloc, 0) ?: return@map emptyList()
            val mois = t.groupValues[2].lowercase()
            if (mois !in MOIS) return@map emptyList()
            val numeroMois = MOIS.indexOf(mois) + 1
            val jourDuMois = t.groupValues[1].toInt()
            var best: LocalDate? = null
            // Tries the previous, current and next year, and keeps the date nearest to today.
            // Impossible dates, such as 29 février in a non-leap year, are skipped. In early
            // January, a header of 31 décembre resolves to the previous year. On a tie the earlier
            // year wins, because the comparison is strict.
            for (a in listOf(aujourd.year - 1, aujourd.year, aujourd.year + 1)) {
                val c = runCatching { LocalDate.of(a, numeroMois, jourDuMois) }
                    .getOrNull() ?: continue
                if (best == null || kotlin.math.abs(c.toEpochDay() - aujourd.toEpochDay())
                    < kotlin.math.abs(best.toEpochDay() - aujourd.toEpochDay())
                ) best = c
            }
            val date = best ?: return@map emptyList()
            val heures = bloc.split("class=\"sud_planning_episode ").drop(1).mapNotNull { ep ->
                val de = hm(balise("program-start", ep, "span"))
                val jusqua = hm(balise("program-end", ep, "span"))
                val titre = balise("sud_planning_program_name", ep, "h3")
                // A missing end is allowed, but a missing start or title drops the episode.
                if (de == null || titre.isNullOrEmpty()) return@mapNotNull null
                Ligne(
                    de, jusqua, titre,
                    balise("sud_planning_animateur", ep, "div"),
                    groupe("<noscript><img[^>]*\\bsrc=\"([^\"]+)\"", ep)
                        ?: groupe("data-src=\"([^\"]+)\"", ep),
                    null,
                )
            }
            jourSuivi(heures, date)
        }.flatten()
    }

    private fun radioclassique(corps: String): List<BrutGrille> {
        // Each block starts just after `data-time="`, so the epoch must open it and be followed by
        // a quote.
        val blocs = corps.split("<time data-time=\"").drop(1)
        if (blocs.isEmpty()) throw IllegalArgumentException("data-time absent")
        val epoch = rx("(\\d{9,11})\"")
        val lien = rx("<a href=\"([^\"]+)\"[^>]*>(.*?)</a>", dotall = true)
        return blocs.mapNotNull { bloc ->
            val coupe = bloc.split("timeline__block__content__sub_item")[0]
            val de = epoch.matchAt(coupe, 0) ?: return@mapNotNull null
            val l = lien.find(coupe)
                ?: return@mapNotNull null
            // The title is the first link's text with tags replaced, and the host is the text in
            // `<em>par …</em>`. The href is kept as written.
            BrutGrille(
                de.groupValues[1].toLong(), null, BALISES.replace(l.groupValues[2], " "),
                groupe("<em>\\s*par\\s*(.*?)</em>", coupe, dotall = true),
                null, l.groupValues[1],
            )
        }
    }
}
