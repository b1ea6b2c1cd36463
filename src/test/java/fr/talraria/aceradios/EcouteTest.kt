/*
 * Plays stations of the test catalogue the way the interface does, through a Telecommande bound to
 * MainActivity. It checks what reaches the shared playback state: the resolved stream URL, the
 * title source, uploads to the site when enrolled, the artwork choice, audio-focus ducking and
 * fades, ad handling and cover lookup. ecouter sets up one app, service and activity per test and
 * waits for the station's first title, so each test starts with sound and a title already in
 * place. fermer destroys the service afterwards.
 */
package fr.talraria.aceradios

import android.media.AudioManager
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.id3.ApicFrame
import androidx.media3.extractor.metadata.id3.TextInformationFrame
import androidx.media3.extractor.metadata.id3.UrlLinkFrame
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import fr.talraria.aceradios.coeur.IssueEnrolement
import fr.talraria.aceradios.coeur.Jaquette
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.ModePub
import fr.talraria.aceradios.coeur.SourceJaquette
import fr.talraria.aceradios.lecture.CapturePcm
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.LectureService
import fr.talraria.aceradios.ui.Telecommande
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/**
 * L'écoute d'une station du catalogue remplaçant (stubs/), commandée par la télécommande comme
 * le fait l'interface : le service résout le flux par ecouter.php, le joue, et le titre suivi
 * (ICY du flux, ou API du diffuseur) arrive dans l'état de lecture ; l'appareil enrôlé avec le droit
 * `titres` le remonte au site.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class EcouteTest {
    private lateinit var service: LectureService

    /** La session du service est enregistrée pour tout le processus : elle part avec lui. */
    @After
    fun fermer() {
        // A test that fails before ecouter leaves service unset, and reading it would throw.
        if (::service.isInitialized) service.onDestroy()
    }

    /** La station [id] demandée à la télécommande de MainActivity ([avant] fait une fois l'app créée), jusqu'à son premier titre. */
    private fun ecouter(id: String, avant: (RadiosApp) -> Unit = {}): Telecommande {
        LanceurApp.pointerSite()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        // avant runs before playback is connected and the activity is built, so enrolment or
        // WorkManager setup is in place before the first title is seen.
        avant(app)
        service = LanceurApp.brancherLecture(app)
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The station must be found in the loaded catalogue before it can be handed to the remote.
        attendre { app.catalogue.catalogue?.station(id) != null }
        val telecommande = Telecommande(activite).apply { connecter() }
        telecommande.ecouter(app.catalogue.catalogue!!.station(id)!!)
        attendre { EtatLecture.titre.value?.stationId == id }
        return telecommande
    }

    private fun attendre(condition: () -> Boolean) {
        // Gives up after 400 steps of 100 ms, 40 s of app time, then asserts once more so that the
        // failure carries a message.
        repeat(400) { if (condition()) return; LanceurApp.laisserFiler(100) }
        assertTrue("attente dépassée", condition())
    }

    @Test
    fun stationJoueEtSArrete() {
        val telecommande = ecouter("ondes-claires")
        val player = service.player
        // The service resolves the station to the stream at /flux/<id> on the test site.
        assertEquals(SiteRemplacement.base + "/flux/ondes-claires", player.currentMediaItem?.localConfiguration?.uri.toString())
        // Le lecteur est arrivé à READY sur cette station (sous Robolectric, l'AudioTrack avale le
        // tampon d'un coup : le lecteur repasse aussitôt en attente de données).
        attendre { service.aJoue }
        assertEquals("ondes-claires", service.stationCourante?.id)
        val titre = EtatLecture.titre.value!!
        assertEquals(Methode.ICY, titre.methode)
        // Le flux remplaçant annonce « artiste - titre » du morceau qu'il joue (stubs/donnees/stations.json).
        assertTrue("$titre", titre.titre.artiste to titre.titre.titre in ONDES_CLAIRES)
        assertEquals("ondes-claires", telecommande.etat.value.stationId)
        // Un passage en tampon pendant l'écoute relance le flux au lieu d'abandonner la lecture.
        LanceurApp.laisserFiler(6000)
        // Six seconds cover buffering periods in the stream; no error and playWhenReady still true
        // show that the player kept going.
        assertNull(EtatLecture.erreur.value)
        assertTrue(player.playWhenReady)
        // La station qui joue, redemandée, reprend : le lecteur ne recharge pas son flux.
        var recharges = 0
        // Counts item transitions from here on; asking again for the station already playing must
        // cause none.
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { recharges++ }
        })
        telecommande.ecouter(service.stationCourante!!)
        LanceurApp.laisserFiler(1000)
        assertEquals(0, recharges)

        telecommande.arreter()
        // Stopping clears the playlist, leaves the player IDLE and sets joue to false.
        attendre { player.mediaItemCount == 0 }
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertFalse(EtatLecture.joue.value)
    }

    @Test
    fun titresDeLApiDuDiffuseur() {
        ecouter("onde-publique")
        val titre = EtatLecture.titre.value!!
        assertEquals(Methode.API, titre.methode)
        // Le remplaçant de livemeta sert « artiste • titre » du morceau que joue le flux de la station.
        assertTrue("$titre", titre.titre.artiste to titre.titre.titre in ONDE_PUBLIQUE)
        // L'appareil n'est pas enrôlé : rien n'est remonté.
        assertEquals(0, (RuntimeEnvironment.getApplication() as RadiosApp).remontees.modifier { it.taille })
    }

    /** L'appareil enrôlé par le compte [pseudo] avant l'écoute de [id]. */
    private fun ecouterEnrole(id: String, pseudo: String, motDePasse: String): RadiosApp {
        // WorkManager is given the test setup before enrolment, so the upload work can later be
        // driven by hand.
        ecouter(id) { app ->
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            assertTrue(runBlocking { app.site.enrolerCompte(pseudo, motDePasse, "Essai") } is IssueEnrolement.Reussi)
        }
        return RuntimeEnvironment.getApplication() as RadiosApp
    }

    @Test
    fun titresRemontesAuSite() {
        val app = ecouterEnrole("quartier-libre", "camille", "ondes-claires-2026")
        val titre = EtatLecture.titre.value!!.titre
        // Exactly one upload is queued, with this station, the ICY method code and the playing
        // title.
        val remontee = app.remontees.modifier { it.contenu() }.single()
        assertEquals("quartier-libre" to Methode.ICY.code, remontee.station to remontee.methode)
        assertEquals(titre.titre, remontee.titres.single().titre)
        // Le réseau rendu au travail que l'app a planifié : RemonteeWorker envoie la file à titres.php.
        val pilote = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Marks every constraint met for the unique work named remontee, which lets the worker run
        // and empty the queue.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("remontee").get().forEach { pilote.setAllConstraintsMet(it.id) }
        attendre { app.remontees.modifier { it.taille } == 0 }
        // debut is in epoch seconds; Instant.toString turns it into the ISO-8601 UTC text the site
        // lists.
        val debut = Instant.ofEpochSecond(remontee.titres.single().debut).toString()
        val liste = URL("${SiteRemplacement.base}/api/v1/titres.php?id=quartier-libre").readText()
        // The match relies on the site's exact JSON spacing, with one space after each colon.
        assertTrue(liste, "\"titre\": \"${titre.titre}\", \"debut\": \"$debut\"" in liste)
    }

    @Test
    fun sansLeDroitTitresRienNEstRemonte() {
        val app = ecouterEnrole("cap-tempo", "invite", "invite-2026")
        // The account lacks the titres right, so nothing is queued even though the device is
        // enrolled.
        assertEquals(0, app.remontees.modifier { it.taille })
    }

    /** Trames ID3 d'un titre, passées au suivi comme le lecteur le fait ; sa jaquette, une fois choisie. */
    private fun jaquetteId3(titre: String, image: Metadata.Entry): Jaquette {
        // In ID3, TPE1 carries the artist and TIT2 the title; the image entry travels in the same
        // metadata.
        service.suivi.metadonnees(Metadata(TextInformationFrame("TPE1", null, listOf("Essai")), TextInformationFrame("TIT2", null, listOf(titre)), image))
        // Waits until the title is applied and the artwork's key matches that title's key, so the
        // returned artwork belongs to this title and not to the one before.
        attendre { EtatLecture.titre.value?.titre?.titre == titre && EtatLecture.jaquette.value?.cle == EtatLecture.titre.value?.titre?.cle }
        return EtatLecture.jaquette.value!!.jaquette
    }

    @Test
    fun jaquetteDuTitre() {
        ecouter("jazz-a-quai")
        // Une pochette annoncée en http simple n'est pas retenue : la station montre son logo.
        val logo = jaquetteId3("Sans pochette sure", UrlLinkFrame("WXXX", "artworkURL", "http://images.example/pochette.jpg"))
        // An artwork URL over plain http is dropped, so the station logo is used instead.
        assertEquals(service.stationCourante!!.logo, logo.url)
        // L'image APIC du titre est gardée en fichier local et devient sa jaquette.
        val apic = jaquetteId3("Avec image", ApicFrame("image/png", "", 3, byteArrayOf(1, 2, 3)))
        // Picture type 3 is the front cover in ID3; the three PNG-typed bytes end up stored as a
        // local file URL.
        assertEquals(SourceJaquette.ID3, apic.source)
        assertTrue(apic.url!!, apic.url!!.startsWith("file:/"))
    }

    /**
     * Une autre app prend le focus audio : baissé à 0,2 le temps d'un message bref, puis rendu ;
     * perdu un moment, le volume descend pas à pas jusqu'à 0 avant la pause, et remonte de 0 au retour.
     */
    @Test
    fun focusAudioBaisseEtFondus() {
        ecouter("cap-tempo")
        val player = service.player
        // The shadow AudioManager exposes the last focus request, whose listener is called
        // directly to act as another app.
        val focus = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // A short loss with ducking allowed lowers the volume to exactly 0.2 at once; a full gain
        // restores 1.
        assertEquals(0.2f, player.volume, 0f)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player.volume, 0f)

        val volumes = mutableListOf<Float>()
        var avantPause = -1
        player.addListener(object : Player.Listener {
            override fun onVolumeChanged(volume: Float) { volumes += volume }
            // avantPause records how many volumes had been seen when playback paused, so only the
            // fade-out before the pause is checked.
            override fun onPlayWhenReadyChanged(joue: Boolean, raison: Int) { if (!joue) avantPause = volumes.size }
        })
        fun fondu(fini: () -> Boolean) {
            // Advances the main looper 50 ms at a time, at most 100 times (5 s), until the
            // condition holds.
            repeat(100) { if (!fini()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        fondu { !player.playWhenReady }
        val sortant = volumes.take(avantPause)
        // The fade-out must have more than five steps, each strictly lower than the one before,
        // and end at 0.
        assertTrue("$volumes", sortant.size > 5 && sortant.zipWithNext().all { (a, b) -> b < a } && sortant.last() == 0f)
        volumes.clear()
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        fondu { player.volume == 1f && player.playWhenReady }
        // Values before the first 0 are dropped, so only the rise from silence is checked.
        val entrant = volumes.dropWhile { it != 0f }
        assertTrue("$volumes", entrant.size > 5 && entrant.zipWithNext().all { (a, b) -> b > a } && entrant.last() == 1f)
    }

    /**
     * Une pub signalée pendant l'écoute, selon le réglage des pubs : « Baisser le son » l'atténue,
     * « Jouer ma musique d'attente » coupe la radio ; le lecteur (notification, session) dit
     * « Publicité » tant qu'elle dure, puis remontre le titre.
     */
    @Test
    fun pubSignaleeSelonLeReglage() {
        ecouter("ondes-claires")
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        val player = service.player
        fun signaler(mode: ModePub) {
            app.reglages.changerAttente(app.reglages.attente.value.copy(modePub = mode))
            // The ad is reported only after 3 s of PCM have been captured.
            attendre { CapturePcm.secondes() >= 3.0 }
            EtatLecture.signalerPub.tryEmit(Unit)
        }
        signaler(ModePub.BAISSER)
        // BAISSER attenuates to this exact volume, and the media item's title reads Publicité
        // while the ad lasts.
        attendre { player.volume == 0.178f }
        assertEquals("Publicité", player.currentMediaItem?.mediaMetadata?.title)
        // pasUnePub ends the ad and brings the volume back to 1.
        EtatLecture.pasUnePub.tryEmit(Unit)
        attendre { player.volume == 1f }
        signaler(ModePub.MUSIQUE)
        // MUSIQUE silences the radio completely.
        attendre { player.volume == 0f }
        EtatLecture.pasUnePub.tryEmit(Unit)
        attendre { player.volume == 1f }
        // Le titre suivant (35 s au plus) reprend la place de « Publicité ».
        attendre { player.currentMediaItem?.mediaMetadata?.title.let { it != null && it == EtatLecture.titre.value?.titre?.titre } }
    }

    /**
     * Le réglage « pochette de la radio » changé pour la station : la pochette du titre en cours est
     * cherchée de nouveau, et celle que la base acé connaît depuis prend la place du logo.
     */
    @Test
    fun reglagePochetteRechercheDeNouveau() {
        ecouter("ondes-claires")
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        runBlocking { app.site.enrolerCompte("camille", "ondes-claires-2026", "Salon") }
        // Un titre qui commence : le temps de proposer sa pochette et de changer le réglage.
        val avant = EtatLecture.titre.value
        // Waits for a new title, which leaves time to propose its cover and change the setting
        // while it plays.
        attendre { EtatLecture.titre.value != avant }
        val titre = EtatLecture.titre.value!!.titre
        // The artwork for that title must be settled first, so a later change can only come from
        // the new lookup.
        attendre { EtatLecture.jaquette.value?.cle == titre.cle }
        val url = "https://pochettes.example/ondes-claires.png"
        assertTrue(runBlocking { app.baseAce.proposer(titre.artiste, titre.titre, "radio", url) })
        app.reglages.definirPochetteRadio("ondes-claires", true)
        // Changing the per-station setting alone triggers the new lookup, and the proposed URL
        // replaces the logo.
        attendre { EtatLecture.jaquette.value?.jaquette?.url == url }
    }

    private companion object {
        val ONDES_CLAIRES = setOf("Lina Marchal" to "Le Matin bleu", "Les Pavés" to "Rue des Lilas", "Théo Vasseur" to "Été indien")
        val ONDE_PUBLIQUE = setOf("Chœur d'Ardèche" to "Les Cévennes", "Paul Verrier" to "Nocturne en fa")
    }
}
