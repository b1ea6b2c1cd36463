package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Calcul des séparateurs de jour de l'historique. Pur, sans Android.
 *
 * Un titre appartient au jour calendaire, dans la zone donnée, de son
 * horodatage de début. Un séparateur est inséré chaque fois que le jour
 * change entre deux titres consécutifs. Un horodatage nul ne donne pas
 * de séparateur.
 */
object JoursHistorique {

    private val FORMAT = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRENCH)

    /** Jour calendaire d'un horodatage en secondes epoch. */
    fun jour(debutS: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochSecond(debutS).atZone(zone).toLocalDate()

    /** « Aujourd'hui », « Hier », sinon la date en toutes lettres (tête en majuscule). */
    fun libelle(jour: LocalDate, aujourdhui: LocalDate): String = when (jour) {
        aujourdhui -> "Aujourd'hui"
        // Checked after today, so only the day just before aujourdhui reads as Hier; anything
        // older is formatted.
        aujourdhui.minusDays(1) -> "Hier"
        else -> {
            val brut = FORMAT.format(jour)
            // French weekday names are lowercase, so only the first letter is raised, e.g. lundi
            // becomes Lundi.
            brut.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Séparateur à insérer juste avant le titre commencé à [apresS], si son
     * jour diffère de celui du titre précédent commencé à [avantS].
     * [avantS] est nul pour le premier titre de liste.
     * Renvoie null si le jour n'a pas changé ou si [apresS] manque.
     */
    fun separateur(
        avantS: Long?,
        apresS: Long?,
        aujourdhui: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): LigneEcranHistorique.Jour? {
        val jourApres = apresS?.let { jour(it, zone) } ?: return null
        val jourAvant = avantS?.let { jour(it, zone) }
        // When only avantS is null, jourAvant is null and differs, so the first title always gets
        // a separator.
        if (jourAvant == jourApres) return null
        return LigneEcranHistorique.Jour(jourApres, libelle(jourApres, aujourdhui))
    }
}
