/*
 * Opens the OuvertureFlux activity with a VIEW intent using the feed: scheme, under the LanceurApp
 * runner. It checks that the emission is stored and that MainActivity is started with the new
 * emission's id as an extra. The source activity must finish once it has handed over. The test
 * reads the started activity from the application shadow and looks the id up in app.emissions.
 */
package fr.talraria.aceradios.liens

import android.content.Intent
import android.net.Uri
import fr.talraria.aceradios.LanceurApp
import fr.talraria.aceradios.MainActivity
import fr.talraria.aceradios.RadiosApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class OuvertureFluxTest {
    /** Un lien `feed:` lu, l'émission rejoint les émissions perso et sa fiche s'ouvre. */
    @Test
    fun unLienDeFluxAjouteLEmissionEtOuvreSaFiche() {
        // Called before the application is first fetched, because LazyLoad.ON defers creating it
        // until RuntimeEnvironment.getApplication.
        LanceurApp.pointerSite()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        val lien = Intent(Intent.ACTION_VIEW, Uri.parse("feed://podcasts.ondes-claires.fr/flux/matinale-claire.xml"))
        val activite = Robolectric.buildActivity(OuvertureFlux::class.java, lien).setup().get()
        // Lets pending asynchronous work run before the results are read.
        LanceurApp.laisserFiler(5000)

        val ouverte = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, ouverte.component?.className)
        val id = ouverte.getStringExtra(MainActivity.EXTRA_FICHE_EMISSION)!!
        assertEquals("https://podcasts.ondes-claires.fr/flux/matinale-claire.xml", app.emissions.trouver(id)?.flux)
        // The link activity ends itself after starting MainActivity.
        assertTrue(activite.isFinishing)
    }
}
