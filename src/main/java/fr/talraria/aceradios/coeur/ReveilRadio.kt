package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId

/**
 * La mécanique du réveil à la radio : calcul de l'heure du prochain réveil et gain du fondu
 * qui monte sur [FONDU_MS].
 */
object ReveilRadio {

    /** Durée de la montée du fondu. */
    const val FONDU_MS = 60_000L

    /**
     * L'instant (epoch ms) du prochain réveil à l'heure voulue. Si cette heure n'est pas
     * strictement après maintenant aujourd'hui, réveil demain.
     */
    fun prochain(
        heure: Int,
        minute: Int,
        maintenantMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        val maintenant = Instant.ofEpochMilli(maintenantMs).atZone(zone)
        // Out-of-range values are clamped, so hour 25 rings at 23.
        val cible = maintenant.toLocalDate()
            .atTime(heure.coerceIn(0, 23), minute.coerceIn(0, 59))
            .atZone(zone)
        // Strictly after: a time equal to now is pushed to tomorrow.
        val jour = if (cible.toInstant().isAfter(maintenant.toInstant())) cible
        else cible.toLocalDate().plusDays(1).atTime(cible.toLocalTime()).atZone(zone)
        return jour.toInstant().toEpochMilli()
    }

    /** Le réveil, écrit à la façon du cadran : « 7 h 00 ». */
    fun libelle(heure: Int, minute: Int): String =
        "$heure h ${minute.toString().padStart(2, '0')}"

    /**
     * Le gain du fondu à l'instant [ecouleMs], sur une montée de [dureeMs], vers [cible], selon
     * une courbe quadratique. Au-delà de la fin, ou sans durée, le gain est [cible].
     */
    fun gain(ecouleMs: Long, dureeMs: Long, cible: Float = 1f): Float {
        if (dureeMs <= 0L || ecouleMs >= dureeMs) return cible
        // Negative elapsed time gives 0; halfway with target 1 gives 0.25.
        val t = ecouleMs.coerceAtLeast(0).toDouble() / dureeMs
        return (cible * t * t).toFloat()
    }
}
