/*
 * Runs the app's update flow against the site set by LanceurApp.pointerSite. The flow enables
 * built-in updates, forces a check, and expects an offered version. It then asks the updater to
 * install it and checks that the downloaded file is rejected: the stage goes back to Repos and the
 * state carries the refusal message. The calls must come in this order, because mettreAJour acts
 * on the proposition that verifier stored in etat.
 */
package fr.talraria.aceradios.maj

import android.app.Activity
import fr.talraria.aceradios.LanceurApp
import fr.talraria.aceradios.RadiosApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MiseAJourAppTest {
    /**
     * La version offerte par le site est proposée, téléchargée, puis refusée par la vérification du
     * paquet (sous Robolectric, le gestionnaire de paquets ne lit pas les archives) : rien n'est installé.
     */
    @Test
    fun laVersionOfferteEstRefuseeSansLeBonSignataire() {
        LanceurApp.pointerSite()
        val maj = (RuntimeEnvironment.getApplication() as RadiosApp).miseAJour
        // Turns built-in updates on before the check.
        maj.changerIntegree(true)
        // force = true runs the check right away.
        runBlocking { maj.verifier(force = true) }
        assertEquals("2027", maj.etat.value.proposition.programme?.version)

        // mettreAJour needs a running Activity, so a throwaway one is built and set up.
        runBlocking { maj.mettreAJour(Robolectric.buildActivity(Activity::class.java).setup().get()) }
        assertEquals(Etape.Repos, maj.etat.value.etape)
        // The message is compared word for word, so any change to its wording breaks this test.
        assertEquals("Mise à jour refusée : fichier qui n'est pas un APK lisible.", maj.etat.value.message)
    }
}
