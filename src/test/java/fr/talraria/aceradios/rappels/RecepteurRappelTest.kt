package fr.talraria.aceradios.rappels

import android.Manifest
import android.app.NotificationManager
import fr.talraria.aceradios.LanceurApp
import fr.talraria.aceradios.RadiosApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecepteurRappelTest {
    /** Le bouton « Écouter » du rappel d'une émission lance sa station. */
    @Test
    fun ecouterDepuisLeRappelLanceLaStation() {
        LanceurApp.pointerSite()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        val service = LanceurApp.brancherLecture(app)
        runBlocking { app.catalogue.actualiser() }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationRappel.afficher(app, "quartier-libre", "Quartier Libre", "La matinale", System.currentTimeMillis() / 1000 + 600)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

        notification.actions.single().actionIntent.send()
        LanceurApp.laisserFiler(5000)
        assertEquals("quartier-libre", service.player.currentMediaItem?.mediaId)
        assertTrue(service.player.playWhenReady)
    }
}
