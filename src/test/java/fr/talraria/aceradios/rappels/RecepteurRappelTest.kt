/*
 * Posts an emission reminder notification, fires its only action, and checks that the player
 * service switches to the station and plays. The notification permission must be granted before
 * afficher, or there is no notification to read.
 */
package fr.talraria.aceradios.rappels

import android.Manifest
import android.app.NotificationManager
import fr.talraria.aceradios.LanceurApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecepteurRappelTest {
    /** Le bouton « Écouter » du rappel d'une émission lance sa station. */
    @Test
    fun ecouterDepuisLeRappelLanceLaStation() {
        // demarrerApp returns the application and the running player service as a pair.
        val (app, service) = LanceurApp.demarrerApp()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The last argument is ten minutes from now in seconds: the current time divided by 1000,
        // plus 600.
        NotificationRappel.afficher(app, "quartier-libre", "Quartier Libre", "La matinale", System.currentTimeMillis() / 1000 + 600)
        // single() fails the test unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        // The reminder must have exactly one action, and sending its PendingIntent stands in for
        // tapping « Écouter ».
        notification.actions.single().actionIntent.send()
        LanceurApp.laisserFiler(5000)
        assertEquals("quartier-libre", service.player.currentMediaItem?.mediaId)
        assertTrue(service.player.playWhenReady)
    }
}
