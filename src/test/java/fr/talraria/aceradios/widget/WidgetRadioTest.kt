/*
 * Creates a WidgetRadio instance through the AppWidgetManager shadow and records a last-played
 * station. It checks that the widget shows the station name with a paused hint. It then clicks the
 * toggle view in the rendered widget and expects the player service to load and play that station.
 * The texte helper renders the widget again on each call, so it reflects updates made after
 * noterDerniere.
 */
package fr.talraria.aceradios.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import fr.talraria.aceradios.LanceurApp
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.DerniereEcoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class WidgetRadioTest {
    /** Le widget montre la dernière station ; son bouton ▶ la relance, et il suit la lecture. */
    @Test
    fun montreLaStationEtSuitLaLecture() {
        val (app, service) = LanceurApp.demarrerApp()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WidgetRadio::class.java, R.layout.widget_radio)
        // Each call fetches the current widget view again. !! fails the test if the view or the
        // TextView is missing.
        fun texte(vue: Int) = widgets.getViewFor(id)!!.findViewById<TextView>(vue)!!.text.toString()

        // The widget updates from this setting, and the test waits for that update before reading
        // the texts.
        app.reglages.noterDerniere(DerniereEcoute("cap-tempo", "Cap Tempo"))
        LanceurApp.laisserFiler(1000)
        assertEquals("Cap Tempo", texte(R.id.widget_station))
        assertEquals("En pause · touchez ▶ pour reprendre", texte(R.id.widget_detail))

        // The click goes to the widget's toggle view and should start the last station noted
        // above.
        widgets.getViewFor(id)!!.findViewById<View>(R.id.widget_basculer)!!.performClick()
        LanceurApp.laisserFiler(5000)
        assertEquals("cap-tempo", service.player.currentMediaItem?.mediaId)
        assertTrue(service.player.playWhenReady)
    }
}
