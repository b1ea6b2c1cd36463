/*
 * Exercises EnvoiListes through ClientMyMusic and DiffuseurAndroid in three situations: no
 * receiver installed, a receiver installed without the permission, and the permission granted.
 * proposer reports its outcome only through a callback. The reponse helper reads that callback
 * synchronously, which works only when the refusal is delivered before proposer returns. The
 * granted case instead needs the main looper run before the broadcast's result arrives.
 */
package fr.talraria.aceradios.mymusic

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import kotlinx.serialization.json.Json
import android.content.ComponentName
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import fr.talraria.aceradios.LanceurApp
import fr.talraria.aceradios.coeur.EtatMyMusic
import fr.talraria.contrat.mymusic1.Contexte
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse
import fr.talraria.contrat.mymusic1.TitreDemande
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(LanceurApp::class)
class EnvoiListesTest {
    /**
     * The same application instance is shared by the wiring below and by the shadow calls that
     * install the receiver and grant the permission.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    // Comme ConteneurTitres : EnvoiListes(ClientMyMusic(DiffuseurAndroid(app))).
    private val envoi = EnvoiListes(ClientMyMusic(DiffuseurAndroid(app)))
    /**
     * A single-title list for the CHEZ_MOI context. Its third argument is null.
     */
    private val liste = ListeDemandee(Contexte.CHEZ_MOI, listOf(TitreDemande("Daft Punk", "Da Funk")), null, "Chez moi")

    /**
     * Returns whatever the callback set during proposer, or null if the callback did not run
     * synchronously.
     */
    private fun reponse(): Reponse? {
        var r: Reponse? = null
        envoi.proposer(liste) { r = it }
        return r
    }

    @Test
    fun sansMyMusicLaListeEstRefuseeCommeAbsente() {
        // With no matching receiver in the package manager, the state is ABSENT and disponible is
        // false.
        assertEquals(EtatMyMusic.ABSENT, envoi.etat())
        assertFalse(envoi.disponible())
        assertEquals(Reponse.refusee("absente"), reponse())
    }

    @Test
    fun myMusicInstalleRefuseSansPermissionPuisRecoitLaListe() {
        // Registers a receiver component under the myMusic package and binds it to
        // DiffuseurAndroid.ACTION, which is enough for the state to move past ABSENT.
        val recepteur = ComponentName("fr.talraria.acemymusic", "fr.talraria.acemymusic.RecepteurListes")
        shadowOf(app.packageManager).apply {
            addReceiverIfNotPresent(recepteur)
            addIntentFilterForReceiver(recepteur, IntentFilter(DiffuseurAndroid.ACTION))
        }
        // Installed but not yet permitted, the state is SANS_ACCORD and proposer refuses with
        // "sans_accord".
        assertEquals(EtatMyMusic.SANS_ACCORD, envoi.etat())
        assertEquals(Reponse.refusee("sans_accord"), reponse())

        // Autorisée, la liste part à myMusic, qui répond par le résultat de la diffusion.
        shadowOf(app).grantPermissions(DiffuseurAndroid.PERMISSION)
        var recue: ListeDemandee? = null
        // This dynamic receiver plays myMusic. It decodes the JSON list from the extra and sets an
        // ordered-broadcast result of RESULT_OK with one found title.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                recue = Json.decodeFromString<ListeDemandee>(i.getStringExtra(DiffuseurAndroid.EXTRA_LISTE)!!)
                setResult(Activity.RESULT_OK, null, Bundle().apply { putInt(DiffuseurAndroid.EXTRA_TROUVES, 1) })
            }
        }, IntentFilter(DiffuseurAndroid.ACTION), Context.RECEIVER_EXPORTED)
        var r: Reponse? = null
        envoi.proposer(liste) { r = it }
        // The broadcast and its result callback run on the main looper, so it must be idled before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(liste, recue)
        // The reply is built from the broadcast result: accepted, with the count taken from
        // EXTRA_TROUVES.
        assertEquals(Reponse(true, 1), r)
    }
}
