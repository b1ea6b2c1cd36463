package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Export des titres « J'aime ». Deux formats partageables :
 *
 *  - [csv] : tableur (date, artiste, titre, station, jaquette, youtube_music), champs entre guillemets
 *    si besoin.
 *  - [texte] : liste lisible pour le presse-papiers / un mail (« • Artiste — Titre », station, date).
 */
object ExportAimes {
    /** Sujet du mail d'export. */
    const val SUJET = "Mes titres aimés — acé webRadio"

    private val DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

    /**
     * le is in epoch seconds, not milliseconds.
     */
    private fun date(le: Long, zone: ZoneId): String =
        Instant.ofEpochSecond(le).atZone(zone).format(DATE)

    // Caractères susceptibles d'être interprétés comme formule par un tableur (injection).
    private const val FORMULES = "=+-@\t\r"

    /**
     * Échappe un champ CSV : neutralise une éventuelle formule (préfixe `'`),
     * puis met entre guillemets si le champ contient un séparateur/guillemet/retour ligne.
     */
    fun champ(v: String): String {
        // A leading =, +, -, @, tab or CR gets an apostrophe so a spreadsheet shows it as text:
        // "=SUM(A1)" becomes "'=SUM(A1)", "-5" becomes "'-5".
        val sur = if (v.isNotEmpty() && v[0] in FORMULES) "'$v" else v
        // Quoting also applies on ';' for spreadsheets that split on semicolons. Inner quotes are
        // doubled: a"b becomes "a""b".
        return if (sur.any { it == ',' || it == '"' || it == '\n' || it == '\r' ||
                it == ';' }) "\"${sur.replace("\"", "\"\"")}\""
        else sur
    }

    /** CSV complet (avec en-tête), lignes en CRLF. Liste vide → en-tête seul. */
    fun csv(titres: List<TitreAime>, zone: ZoneId = ZoneId.systemDefault()): String {
        // The header ends in CRLF like the data rows, so an empty list yields a valid one-line
        // CSV.
        val sb = StringBuilder("date,artiste,titre,station,jaquette,youtube_music\r\n")
        titres.forEach { t ->
            sb.append(
                listOf(date(t.le, zone), t.artiste, t.titre, t.stationNom, t.jaquette ?: "",
                    YouTubeMusic.url(t)).joinToString(",") { champ(it) },
            ).append("\r\n")
        }
        return sb.toString()
    }

    /** Liste lisible (texte brut) pour le presse-papiers ou le corps d'un mail. */
    fun texte(titres: List<TitreAime>, zone: ZoneId = ZoneId.systemDefault()): String = buildString {
        // Both 0 and 1 take the singular "titre".
        append("Mes titres aimés — acé webRadio (${titres.size} ${if (titres.size > 1) "titres" else "titre"})\n\n")
        titres.forEach { t ->
            append("• ")
            // With no artist the dash is dropped, leaving just "• Titre".
            if (t.artiste.isNotEmpty()) append(t.artiste).append(" — ")
            append(t.titre).append('\n')
            append("  ").append(t.stationNom).append(", le ").append(date(t.le, zone)).append('\n')
        }
        append("\nListe jointe au format CSV.\n")
    }
}
