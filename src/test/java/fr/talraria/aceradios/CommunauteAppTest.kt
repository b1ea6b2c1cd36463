package fr.talraria.aceradios

import android.content.Intent
import fr.talraria.aceradios.LanceurApp.Companion.attendre
import fr.talraria.aceradios.LanceurApp.Companion.cliquer
import fr.talraria.aceradios.coeur.Empreintes
import fr.talraria.aceradios.coeur.ExtraitAudio
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.ReconnaisseurBaseAce
import fr.talraria.aceradios.coeur.ResultatApprentissage
import fr.talraria.aceradios.coeur.ResultatAudD
import fr.talraria.aceradios.lecture.CapturePcm
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.LectureService
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Navigation
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Ce que l'app partage avec le site, sur le remplaçant (stubs/) : une pub signalée, la fiche d'un
 * titre tirée du mur, et les empreintes apprises d'une station jouée, reconnues par la base.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class CommunauteAppTest {
    private var lecture: LectureService? = null

    @After
    fun fermer() {
        lecture?.onDestroy()
    }

    @Test
    fun pubSignaleeMurEtEmpreinteReconnue() {
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        lecture = LanceurApp.brancherLecture(app)
        val activite = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // Un appareil enrôlé sur le compte (droit « titres ») signale, apprend et interroge la base.
        runBlocking { app.site.enrolerCompte("camille", "ondes-claires-2026", "Salon") }

        // Une pub signalée depuis les outils d'écoute : la base du site l'enregistre.
        LanceurApp.ecouter(app, "ondes-claires")
        LanceurApp.laisserFiler(4000)
        cliquer(" · Ondes Claires")
        cliquer("#entree-plus-lecture")
        cliquer("Signaler une pub", 2000)
        attendre("Signalement enregistré")
        activite.onBackPressedDispatcher.onBackPressed()

        // La fiche du titre joué : ses passages relevés par le mur du site.
        val joue = EtatLecture.titre.value!!.titre
        Navigation.ouvrir(Destination.ficheTitre(joue.artiste, joue.titre))
        attendre(joue.titre, "Passages", "Ondes Claires", " passage")

        // Jazz à Quai joue ; dès qu'un titre commence, 20 s de son capté par le lecteur de l'app.
        // ApprentissageBase ne va pas jusque-là sous Robolectric : l'AudioTrack y avale le son d'un
        // coup, le lecteur reste en attente de données (isPlaying faux) et toujours() renonce. Ses
        // dernières étapes sont donc faites ici, avec les objets de l'app.
        LanceurApp.ecouter(app, "jazz-a-quai")
        val avant = EtatLecture.titre.value?.titre
        repeat(600) { if (EtatLecture.titre.value?.titre == avant) LanceurApp.laisserFiler(100) }
        val appris = EtatLecture.titre.value!!.titre
        LanceurApp.laisserFiler(21_000)
        assertEquals(appris, EtatLecture.titre.value!!.titre)
        val empreintes = Empreintes.calculer(CapturePcm.mono8k(20.0)!!)
        val apprentissage = runBlocking { app.baseAce.apprendre(appris, Methode.ICY, empreintes, 20.0, "jazz-a-quai", null) }
        assertTrue("$apprentissage", (apprentissage as ResultatApprentissage.Fait).enregistre)
        // Le son capté ensuite, comme l'identification le prend, est reconnu par reconnaitre.php.
        LanceurApp.laisserFiler(3000)
        val extrait = ExtraitAudio(ByteArray(0), "extrait.wav") { CapturePcm.mono8k(minOf(10.0, CapturePcm.secondes()).coerceAtLeast(3.0)) }
        val reconnu = ReconnaisseurBaseAce(app.baseAce::posterBloquant).reconnaitre(extrait, "Jazz à Quai", "jazz-a-quai")
        assertEquals(appris.titre, (reconnu as ResultatAudD.Reconnu).titre.titre)
    }
}
