/*
 * Plays a station in the full app and exercises the playback screen's tools one after another,
 * each step starting from the state the previous one left. The order is: the sleep timer (set,
 * cancelled, set again), a share with no recognition pending, and recognition through an external
 * app whose returned share is added to the station's history. It continues with discarding
 * technical titles, including one the stream sends again after reconnection, then choosing a clip
 * suggestion and sharing while paused. The service started in the test is kept in a field so that
 * the @After method stops it.
 */
package fr.talraria.aceradios

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import fr.talraria.aceradios.LanceurApp.Companion.attendre
import fr.talraria.aceradios.LanceurApp.Companion.cliquer
import fr.talraria.aceradios.coeur.IdentificationExterne
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.extraits.SuggestionExtrait
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.LectureService
import fr.talraria.aceradios.lecture.OriginesTitres
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.Telecommande
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * L'écran de lecture et ses outils, une station du remplaçant (stubs/) jouant dans l'app entière.
 * Un seul test, dans une seule app : une app relancée dans le même bac à sable n'y navigue plus.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class OutilsEcouteTest {
    /**
     * The field is nullable so the teardown does nothing if the test fails before the service is
     * connected.
     */
    private var lecture: LectureService? = null

    @After
    fun fermer() {
        lecture?.onDestroy()
    }

    @Test
    fun outilsDeLEcranDeLecture() {
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        // also() stores the service for teardown while keeping it as a local for the player
        // checks.
        val service = LanceurApp.brancherLecture(app).also { lecture = it }
        // La recherche musicale de Google est là ; Shazam n'est pas installé.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(IdentificationExterne.GOOGLE_MUSIQUE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = IdentificationExterne.PAQUET_GOOGLE; name = "Musique" } },
        )
        val activite = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // This local helper sends a plain-text share intent to the same running activity.
        fun partager(texte: String) = activite.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texte))
        LanceurApp.ecouter(app, "ondes-claires")
        cliquer("#mini-lecteur-titre")

        // Minuterie de 15 min annulée : plus d'échéance, la lecture passe l'ancienne ; elle se règle de nouveau.
        cliquer("⏱ Minuterie")
        cliquer("Arrêt dans 15 min")
        attendre("⏱ Arrêt dans 15 min")
        cliquer("Annuler la minuterie")
        attendre("⏱ Minuterie")
        assertNull(EtatLecture.minuterie.value)
        // The main looper advances 5 s past the original 15-minute deadline; if the cancelled
        // timer still fired, playWhenReady would be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(5))
        LanceurApp.laisserFiler(1000)
        assertTrue(service.player.playWhenReady)
        // The timer is set again and stays running for the rest of the test.
        cliquer("⏱ Minuterie")
        cliquer("Arrêt dans 15 min")
        attendre("⏱ Arrêt dans 15 min")

        // Un titre partagé sans identification lancée depuis l'app : rien à ajouter à la station.
        partager("Artiste - Titre")
        // attendre returns the screen texts, so the dialog is checked for the absence of the
        // add-to-history offer.
        assertFalse(attendre("Ajouter aux titres aimés").any { "Ajouter à l'historique" in it })
        cliquer("Annuler")
        // Identifier avec Google : l'app lance sa recherche musicale et note l'instant ; le titre
        // partagé en retour s'ajoute à l'historique de la station qui joue, comme venu d'un partage.
        attendre(IdentificationExterne.AVERTISSEMENT)
        cliquer("Reconnaître avec Google")
        // The launched activity must carry the recognition intent's action.
        assertEquals(IdentificationExterne.GOOGLE_MUSIQUE, shadowOf(app).nextStartedActivity.action)
        // A share arriving after that launch is treated as the recognition result for the station
        // that plays.
        partager("Nina Brel - Lumière")
        attendre("Ajouter à l'historique de Ondes Claires ?")
        LanceurApp.saisir("Titre du morceau", "Lumière")
        LanceurApp.saisir("Artiste", "Nina Brel")
        cliquer("Ajouter")
        // The current title now carries the RECONNU method.
        assertEquals(Titre("Nina Brel", "Lumière") to Methode.RECONNU, EtatLecture.titre.value!!.let { it.titre to it.methode })
        assertTrue(app.historique.station("ondes-claires").any { it.artiste == "Nina Brel" && it.titre == "Lumière" })
        assertEquals("partage reçu (Google, Shazam…)", OriginesTitres.de("Nina Brel", "Lumière")!!.detail)

        // Le titre en cours écarté comme technique quitte l'affichage.
        cliquer("Plus pour ce titre")
        cliquer("Titre technique…")
        cliquer("Écarter")
        val affiche = EtatLecture.titre.value?.titre
        // Any title still displayed must not be one flagged as technical for this station.
        assertFalse("$affiche", affiche != null && app.techniques.technique("ondes-claires", affiche.artiste, affiche.titre))
        assertFalse(LanceurApp.noeuds().any { LanceurApp.texte(it) == "Lumière" })
        // Le titre suivant du flux, écarté, ne revient pas quand le flux le renvoie (à une reconnexion).
        repeat(400) { if (EtatLecture.titre.value == null) LanceurApp.laisserFiler(100) }
        val flux = EtatLecture.titre.value!!.titre
        cliquer("Plus pour ce titre")
        cliquer("Titre technique…")
        cliquer("Écarter")
        // Stopping through the remote control and then listening again forces a reconnection, so
        // the stream can send its current title again.
        Telecommande(app).apply { connecter() }.arreter()
        LanceurApp.laisserFiler(1000)
        LanceurApp.ecouter(app, "ondes-claires")
        // For 100 × 100 ms, or 10 s, the displayed title must never be the one discarded.
        repeat(100) { assertNotEquals(flux, EtatLecture.titre.value?.titre); LanceurApp.laisserFiler(100) }

        // Un extrait de la station et les titres que sa reconnaissance lui suggère : source et score.
        val extrait = app.extraits.ajouter(ShortArray(11025 * 5), "ondes-claires", System.currentTimeMillis(), null, null)!!
        // The suggestion's score of 87 reappears as "87 %" in the label clicked below.
        app.extraits.noterSuggestions(extrait.id, listOf(SuggestionExtrait("Trio Ardoise", "Bleu de Loire", "base acé", 87)))
        Navigation.ouvrir(Destination.titresPrecedents("ondes-claires"))
        // Choosing the suggestion adds its title to the station's history.
        cliquer("Trio Ardoise – Bleu de Loire · base acé 87 %")
        assertTrue(app.historique.station("ondes-claires").any { it.titre == "Bleu de Loire" })

        // La lecture en pause : un titre partagé ne s'ajoute plus à la station.
        service.player.pause()
        LanceurApp.laisserFiler(1000)
        partager("Autre - Chanson")
        assertFalse(attendre("Ajouter aux titres aimés").any { "Ajouter à l'historique" in it })
    }
}
