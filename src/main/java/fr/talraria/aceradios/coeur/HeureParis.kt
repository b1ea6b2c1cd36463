package fr.talraria.aceradios.coeur

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters

/**
 * Conversions d'heures "heure de Paris" (UTC+1 / UTC+2 selon l'heure d'été) en
 * instants Unix.
 */
object HeureParis {

    /** Dernier dimanche du mois à 1 h UTC — instant du changement d'heure (mars et octobre). */
    private fun dernierDimanche(annee: Int, mois: Int): Long =
        LocalDate.of(annee, mois, 1)
            .with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY))
            .atTime(1, 0)
            .toEpochSecond(ZoneOffset.UTC)

    /** Décalage (s) entre l'heure de Paris et UTC pour un instant Unix donné. */
    fun decalage(instant: Long): Long {
        val annee = Instant.ofEpochSecond(instant)
            .atOffset(ZoneOffset.UTC)
            .year
        // Summer time runs from 01:00 UTC on the last Sunday of March (inclusive) to the same hour
        // in October (exclusive).
        val dst = instant >= dernierDimanche(annee, 3) &&
            instant < dernierDimanche(annee, 10)
        return if (dst) 2 * 3600L else 3600L
    }

    /** Instant Unix de jour J à hh:mm (heure de Paris), ou `null` si la date n'existe pas. */
    fun date(annee: Int, mois: Int, jour: Int, hh: Int, mm: Int): Long? {
        val localise = runCatching {
            LocalDate.of(annee, mois, jour).atTime(hh, mm).toEpochSecond(ZoneOffset.UTC)
        }.getOrNull() ?: return null
        // Wall-clock time read as UTC, then shifted back by the Paris offset. Probing one hour
        // earlier lands near the true instant before testing summer time. Example: 1 July 12:00 in
        // Paris gives 10:00 UTC.
        return localise - decalage(localise - 3600)
    }

    /**
     * Instant Unix de l'heure `hh:mm` (heure de Paris), résolue dans le passé le
     * plus proche de `maintenant` : le même jour si c'est déjà passé (à une tolérance
     * près), sinon la veille.
     *
     * Hors plage (`hh`/`mm` invalides), renvoie `null`.
     */
    fun instant(hh: Int, mm: Int, maintenant: Long): Long? {
        if (hh !in 0..23 || mm !in 0..59) {
            return null
        }
        // Shifting by the Paris offset makes the UTC calendar date equal the Paris date.
        val aujourdhui = Instant.ofEpochSecond(maintenant + decalage(maintenant))
            .atOffset(ZoneOffset.UTC)
            .toLocalDate()
        for (offset in 0..1L) {
            val date = aujourdhui.minusDays(offset)
            val localise = date.atTime(hh, mm).toEpochSecond(ZoneOffset.UTC)
            val decal = decalage(localise - 3600)
            val candidat = localise - decal
            // A time up to 300 s ahead of now still counts as today, not as yesterday.
            if (candidat <= maintenant + 300) {
                return candidat
            }
        }
        return null
    }
}
