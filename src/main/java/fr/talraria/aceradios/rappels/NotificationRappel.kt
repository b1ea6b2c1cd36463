/*
 * Shows the reminder notification for one programme. It returns early without notification
 * permission, registers the channel, then gets the title and text from RappelEmission.texte.
 * Tapping the notification reopens MainActivity, and the "Écouter" action sends the station id to
 * RecepteurRappel. The key built from the station and start time serves as both the broadcast
 * request code and the notification id, so a second reminder for the same programme replaces the
 * first.
 */
package fr.talraria.aceradios.rappels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fr.talraria.aceradios.MainActivity
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.RappelEmission
import fr.talraria.aceradios.donnees.NotificationVerification

// Affiche la notification de rappel d'une émission, sur le canal dédié. Le bouton « Écouter » envoie
// l'action ACTION_ECOUTER (avec la station) au RecepteurRappel. No-op si l'autorisation de notifier manque.
object NotificationRappel {
    private const val CANAL = "rappels-emissions"
    const val ACTION_ECOUTER = "fr.talraria.aceradios.rappel.ECOUTER"
    const val EXTRA_STATION = "station"

    fun afficher(c: Context, stationId: String, stationNom: String, titre: String, debutS: Long) {
        if (!NotificationVerification.autorisee(c)) return
        creerCanal(c)
        // A blank station name falls back to the station id in the text.
        val (t, texte) = RappelEmission.texte(titre, stationNom.ifBlank { stationId }, debutS)
        val ouvrir = PendingIntent.getActivity(
            c, 0, Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Extras do not make two PendingIntents distinct, so each programme needs its own request
        // code. With one shared code, FLAG_UPDATE_CURRENT would overwrite the station extra of
        // other pending reminders.
        val ecouter = PendingIntent.getBroadcast(
            c, RappelEmission.cle(stationId, debutS).hashCode(),
            Intent(c, RecepteurRappel::class.java).setAction(ACTION_ECOUTER).putExtra(EXTRA_STATION, stationId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(t).setContentText(texte)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(ouvrir).setAutoCancel(true)
            .addAction(0, "▶ Écouter", ecouter)
            .build()
        // Un échec d'envoi de la notification est ignoré.
        runCatching { NotificationManagerCompat.from(c).notify(RappelEmission.cle(stationId, debutS).hashCode(), notif) }
    }

    private fun creerCanal(c: Context) {
        val canal = NotificationChannel(
            CANAL, "Rappels d'émissions",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = "Prévient peu avant le début d'une émission dont vous avez demandé le rappel." }
        // This runs on every display. Creating a channel whose id already exists adds no new
        // channel.
        c.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(canal)
    }
}
