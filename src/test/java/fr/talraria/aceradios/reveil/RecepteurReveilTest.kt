/*
 * Sets a 7:30 alarm for a station, schedules it, fires the scheduled alarm through the
 * AlarmManager shadow, and checks that the player starts that station. The settings must be
 * written before Reveil.planifier, which schedules from the stored ReglageReveil. Firing is
 * expected to schedule the next alarm, so after the fire the shadow must hold a new pending alarm.
 */
package fr.talraria.aceradios.reveil

import android.app.AlarmManager
import fr.talraria.aceradios.LanceurApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RecepteurReveilTest {
    /** Le réveil réglé sonne : sa station démarre, et le réveil suivant est programmé. */
    @Test
    fun leReveilLanceSaStationPuisSeReprogramme() {
        val (app, service) = LanceurApp.demarrerApp()
        // Stores an active alarm at 7:30 for "jazz-a-quai" in the application's settings.
        ReglageReveil(actif = true, heure = 7, minute = 30, stationId = "jazz-a-quai").ecrire(app)
        Reveil.planifier(app)
        val alarmes = shadowOf(app.getSystemService(AlarmManager::class.java))
        // !! fails the test if planifier scheduled nothing.
        val sonnerie = alarmes.peekNextScheduledAlarm()!!

        alarmes.fireAlarm(sonnerie)
        LanceurApp.laisserFiler(5000)
        assertEquals("jazz-a-quai", service.player.currentMediaItem?.mediaId)
        assertTrue(service.player.playWhenReady)
        // A new alarm is pending after the fired one, so the receiver scheduled the next alarm.
        assertNotNull(alarmes.peekNextScheduledAlarm())
    }
}
