package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Choix de la période de l'historique et texte de l'encart quand elle est vide. */
object PeriodesHistorique {
    /**
     * DateTimeFormatter is immutable and thread-safe, so these instances can be shared.
     */
    private val JOUR_COURT = DateTimeFormatter.ofPattern("EEEE d", Locale.FRENCH)
    private val JOUR_LONG = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    private val JOUR_ANNEE = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)

    /** Vrai si le moment [dernier] tombe dans la période [p] ([FiltreHistorique.depuis]). */
    fun contient(
        p: PeriodeHistorique,
        dernier: Long,
        maintenantS: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean = dernier >= FiltreHistorique(periode = p).depuis(maintenantS, zone)

    /**
     * La première période qui couvre le moment [dernier], ou `null` sans [dernier].
     */
    fun premiereNonVide(
        dernier: Long?,
        maintenantS: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): PeriodeHistorique? {
        dernier ?: return null
        // Entries are tried in declaration order, from today to all time, so the narrowest
        // matching period wins; first() throws if none matches.
        return PeriodeHistorique.entries.first { contient(it, dernier, maintenantS, zone) }
    }

    /** Le plus récent entre le moment [local] et le plus récent des moments [officiel]. */
    fun dernier(local: Long?, officiel: Collection<Long>): Long? =
        listOfNotNull(local, officiel.maxOrNull()).maxOrNull()

    /**
     * L'encart de la période [p] vide, ou `null` quand il n'y a pas de [dernier] titre ou que la
     * période le contient.
     */
    fun pourVide(
        nomStation: String?,
        p: PeriodeHistorique,
        dernier: Long?,
        maintenantS: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): VideHistorique? {
        dernier ?: return null
        if (contient(p, dernier, maintenantS, zone)) return null
        val periode = premiereNonVide(dernier, maintenantS, zone) ?: return null
        val sur = nomStation?.let { "sur $it" } ?: "sur toutes les stations"
        val texte = "Rien ${quand(p)} $sur — dernier titre ${jourEtHeure(dernier, maintenantS, zone)}"
        // Only the first letter is lowercased: "Aujourd'hui" gives "Voir : aujourd'hui".
        return VideHistorique(texte, periode, "Voir : ${periode.libelle.replaceFirstChar(Char::lowercase)}")
    }

    /** Complément de « Rien … » pour la période [p]. */
    private fun quand(p: PeriodeHistorique): String = when (p) {
        PeriodeHistorique.AUJOURDHUI -> "aujourd'hui"
        PeriodeHistorique.SEPT_JOURS -> "ces 7 derniers jours"
        PeriodeHistorique.TRENTE_JOURS -> "ces 30 derniers jours"
        PeriodeHistorique.TOUT -> "jamais"
    }

    /**
     * Le jour relatif à [maintenantS] (« aujourd'hui », « hier », le nom du jour dans la semaine,
     * la date dans l'année, sinon la date avec l'année), suivi de l'heure (« à 18 h 47 »).
     */
    fun jourEtHeure(debutS: Long, maintenantS: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val date = Instant.ofEpochSecond(debutS).atZone(zone)
        val aujourdhui = Instant.ofEpochSecond(maintenantS).atZone(zone).toLocalDate()
        // Counts calendar days in the zone, not 24-hour spans: 23:50 yesterday and 00:10 today
        // differ by 1, giving "hier".
        val enJours = aujourdhui.toEpochDay() - date.toLocalDate().toEpochDay()
        val jour = when {
            enJours == 0L -> "aujourd'hui"
            enJours == 1L -> "hier"
            // A date after maintenantS gives a negative count and falls through to the dated forms
            // below.
            enJours in 2..6 -> JOUR_COURT.format(date)
            date.toLocalDate().year == aujourdhui.year -> JOUR_LONG.format(date)
            else -> JOUR_ANNEE.format(date)
        }
        // Minutes are zero-padded but hours are not: 9:05 gives "9 h 05".
        return "$jour à ${date.hour} h ${String.format("%02d", date.minute)}"
    }
}
