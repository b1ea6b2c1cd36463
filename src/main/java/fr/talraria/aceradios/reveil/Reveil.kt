package fr.talraria.aceradios.reveil

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import fr.talraria.aceradios.MainActivity
import fr.talraria.aceradios.coeur.ReveilRadio
import fr.talraria.aceradios.radios

/**
 * Le déclenchement de l'alarme. Quand les alarmes exactes sont permises, on passe par l'horloge
 * d'alarme du système ; sinon par une alarme inexacte autorisée même en veille.
 *
 * Il n'y a qu'un réveil : reprogrammer remplace le précédent au même [CODE].
 */
object Reveil {
  private const val CODE = 7001
  const val ACTION = "fr.talraria.aceradios.reveil.SONNE"

  /** Amorce ou coupe l'alarme selon [ReglageReveil] ; la valeur dit si elle a pu être exacte. */
  fun planifier(c: Context): Boolean {
    val reveil = ReglageReveil.lire(c)
    val am = c.getSystemService(AlarmManager::class.java)!!
    if (!reveil.actif) {
      // The PendingIntent has the same code, class and action as when armed, so this cancels the
      // pending alarm.
      am.cancel(sonnerie(c))
      return true
    }
    val declenchement =
        ReveilRadio.prochain(reveil.heure, reveil.minute, System.currentTimeMillis())
    // Before API 31, exact alarms need no permission, and canScheduleExactAlarms exists only from
    // 31.
    val exacte = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
    // When the user taps the alarm the system shows, the second intent opens the app.
    if (exacte) am.setAlarmClock(AlarmManager.AlarmClockInfo(declenchement, ouvrirAppli(c)), sonnerie(c))
    else
        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            declenchement,
            sonnerie(c),
        )
    return exacte
  }

  /**
   * Every call builds an equal PendingIntent, so a new setting replaces the earlier alarm.
   * FLAG_IMMUTABLE is required from API 31.
   */
  internal fun sonnerie(c: Context): PendingIntent =
      PendingIntent.getBroadcast(
          c,
          CODE,
          Intent(c, RecepteurReveil::class.java).setAction(ACTION),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

  private fun ouvrirAppli(c: Context): PendingIntent =
      PendingIntent.getActivity(
          c,
          CODE,
          Intent(c, MainActivity::class.java),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

  /** L'émission du réveil : celle réglée, ou à défaut la dernière écoutée, ou la première des favoris. */
  fun station(c: Context, r: ReglageReveil = ReglageReveil.lire(c)): String? =
      r.stationId.ifBlank { null }
          ?: c.radios.reglages.derniere.value?.id ?: c.radios.reglages.favoris.value.firstOrNull()
}
