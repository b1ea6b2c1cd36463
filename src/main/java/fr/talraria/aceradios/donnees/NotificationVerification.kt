/*
 * Shows the verification guide's progress as one low-importance notification under a fixed id, so
 * each call replaces the last one, and retirer cancels it. autorisee gates afficher. It needs the
 * runtime permission from Android 13 on, and notifications turned on for the app.
 */
package fr.talraria.aceradios.donnees

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.EtatVerifications
import fr.talraria.aceradios.coeur.Verification

/**
 * Notification du guide de vérification : rappelle le point en cours tant que le guide est actif.
 * Sert aussi à savoir si l'appli a le droit de notifier.
 */
object NotificationVerification {

    private const val CANAL = "verifications"
    private const val ID = 7301

    /** Vrai si l'appli peut notifier (permission accordée depuis Android 13, notifications actives). */
    fun autorisee(c: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(c).areNotificationsEnabled()

    /** Affiche (ou remplace) la notification du point en cours ; sans effet sans autorisation. */
    fun afficher(c: Context, e: EtatVerifications, liste: List<Verification>) {
        if (!autorisee(c)) return
        // A current id absent from the list, as when the guide is over, shows the finished text.
        val point = liste.find { it.id == e.courante }
        // Creating the same channel again on each call leaves the existing one in place.
        c.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CANAL, "Vérifications", NotificationManager.IMPORTANCE_LOW),
        )
        // ID doubles as request code; a missing launch intent falls back to an empty Intent.
        val ouvrir = PendingIntent.getActivity(
            c, ID, (c.packageManager.getLaunchIntentForPackage(c.packageName) ?: Intent())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The counter is position + 1 capped at the size: with 5 points, position 4 and position 5
        // both show 5/5. The notification stays ongoing until termine, and updates never alert
        // again.
        val notif = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Vérification ${(e.position + 1).coerceAtMost(e.ordre.size)}/${e.ordre.size}")
            .setContentText(point?.faire ?: "Vérifications terminées.")
            .setOngoing(!e.termine).setOnlyAlertOnce(true)
            .setContentIntent(ouvrir)
            .build()
        // Any exception from notify is swallowed, so a failed display never reaches the caller.
        runCatching { NotificationManagerCompat.from(c).notify(ID, notif) }
    }

    /**
     * Cancels without checking autorisee.
     */
    fun retirer(c: Context) {
        NotificationManagerCompat.from(c).cancel(ID)
    }
}
