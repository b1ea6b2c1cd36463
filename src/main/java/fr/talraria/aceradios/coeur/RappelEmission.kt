package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

/**
 * Les règles du rappel d'émission : quand déclencher la notification (un peu avant le début) et que
 * dire. Aucun Android ici.
 *
 * Le rappel part 5 min avant le début de l'émission. `null` = trop tard (déjà commencée) : pas de
 * rappel. La clé = radio + heure de début identifie un rappel de façon unique.
 */
object RappelEmission {
    const val AVANCE_S = 300L  // 5 minutes avant le début

    private val HEURE = DateTimeFormatter.ofPattern("", Locale.FRANCE)

    fun cle(stationId: String, debutS: Long): String = "$stationId|$debutS"

    /** Instant (epoch s) où notifier, ou `null` si l'émission a déjà commencé. */
    fun declenchement(debutS: Long, maintenantS: Long): Long? =
        if (debutS <= maintenantS) null else max(maintenantS, debutS - AVANCE_S)

    /** Titre et texte de la notification. */
    fun texte(titre: String, station: String, debutS: Long, zone: ZoneId = ZoneId.of("Europe/Paris")): Pair<String, String> {
        val l = HEURE.format(Instant.ofEpochSecond(debutS).atZone(zone))
        return "Bientôt : $titre" to "" + station + "" + l
    }
}
