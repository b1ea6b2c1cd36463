/*
 * Runs the app against the test site on one enrolled device, for what the app shares with the
 * site. It covers a reported ad and a title page built from the site's airings. It also covers
 * fingerprints learned from a playing station and then recognised, and song codes that become
 * trusted once two devices of the account propose them. The learning step is done here with the
 * app's own objects, and the code steps rely on the fixed table PULSATIONS. Enrolling first is
 * what gives the device the right to report, learn and query.
 */
package fr.talraria.aceradios

import android.content.Intent
import fr.talraria.aceradios.LanceurApp.Companion.attendre
import fr.talraria.aceradios.LanceurApp.Companion.cliquer
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.Empreintes
import fr.talraria.aceradios.coeur.ExtraitAudio
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.ReconnaisseurBaseAce
import fr.talraria.aceradios.coeur.ResultatApprentissage
import fr.talraria.aceradios.coeur.ResultatAudD
import fr.talraria.aceradios.lecture.CapturePcm
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.LectureService
import fr.talraria.aceradios.reseau.Http
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
 * titre tirée du mur, les empreintes apprises d'une station jouée, reconnues par la base, et les
 * codes de titres d'une station proposés par les appareils.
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
        // Opens the title page directly through Navigation, with the artist and title that are
        // playing.
        Navigation.ouvrir(Destination.ficheTitre(joue.artiste, joue.titre))
        attendre(joue.titre, "Passages", "Ondes Claires", " passage")
        LanceurApp.diffusionsEmpilees()

        // Jazz à Quai joue ; dès qu'un titre commence, 20 s de son capté par le lecteur de l'app.
        // ApprentissageBase ne va pas jusque-là sous Robolectric : l'AudioTrack y avale le son d'un
        // coup, le lecteur reste en attente de données (isPlaying faux) et toujours() renonce. Ses
        // dernières étapes sont donc faites ici, avec les objets de l'app.
        LanceurApp.ecouter(app, "jazz-a-quai")
        val avant = EtatLecture.titre.value?.titre
        // Polls for up to 600 steps of 100 ms, 60 s, until a different title starts.
        repeat(600) { if (EtatLecture.titre.value?.titre == avant) LanceurApp.laisserFiler(100) }
        val appris = EtatLecture.titre.value!!.titre
        LanceurApp.laisserFiler(21_000)
        // The title is still the same after 21 s, so the 20 s capture taken next holds that one
        // song only.
        assertEquals(appris, EtatLecture.titre.value!!.titre)
        val empreintes = Empreintes.calculer(CapturePcm.mono8k(20.0)!!)
        val apprentissage = runBlocking { app.baseAce.apprendre(appris, Methode.ICY, empreintes, 20.0, "jazz-a-quai", null) }
        assertTrue("$apprentissage", (apprentissage as ResultatApprentissage.Fait).enregistre)
        // Le son capté ensuite, comme l'identification le prend, est reconnu par reconnaitre.php.
        LanceurApp.laisserFiler(3000)
        // The lambda captures between 3 and 10 s: 2.5 s available gives 3.0, and 14 s gives 10.0.
        // The byte array stays empty.
        val extrait = ExtraitAudio(ByteArray(0), "extrait.wav") { CapturePcm.mono8k(minOf(10.0, CapturePcm.secondes()).coerceAtLeast(3.0)) }
        // posterBloquant is handed over as the sender, so the recogniser posts through the app's
        // own base client.
        val reconnu = ReconnaisseurBaseAce(app.baseAce::posterBloquant).reconnaitre(extrait, "Jazz à Quai", "jazz-a-quai")
        assertEquals(appris.titre, (reconnu as ResultatAudD.Reconnu).titre.titre)

        // Pulsations (groupe nrj) envoie dans son flux le code de chaque morceau : un code que nul
        // appareil n'a proposé laisse « Titre non communiqué par la station » et « Reconnaître » (une
        // clé AudD posée) ; proposé par un autre appareil du compte puis par celui-ci, il est sûr et,
        // quand il revient, l'écran de lecture montre l'artiste et le titre du morceau.
        app.audd.changerCle("cle-essai-0123456789")
        LanceurApp.ecouter(app, "nrj-pulsations")
        Navigation.ouvrir(Ecran.LECTURE)
        // With a recognition key set, the unknown-code text comes with the Reconnaître button.
        attendre(CodesTitres.NON_COMMUNIQUE, "Reconnaître")
        // codeInconnu holds a pair whose second part is the raw code announced by the stream.
        val code = EtatLecture.codeInconnu.value!!.second
        val (artiste, titre) = PULSATIONS.getValue(code)
        // A second device of the same account is enrolled directly over HTTP; its token lets it
        // propose the code as another device.
        val autre = runBlocking {
            Http.postJson("${SiteRemplacement.base}/api/v1/enroler-compte.php", """{"pseudo":"camille","mot_de_passe":"ondes-claires-2026","nom":"Cuisine"}""")
        }
        // The enrolment answer is JSON, and the token is read from its jeton field.
        val jeton = Json.parseToJsonElement(autre.corps).jsonObject["jeton"]!!.jsonPrimitive.content
        runBlocking { Http.postJson(SiteRemplacement.base + CodesTitres.CHEMIN, CodesTitres.corps("nrj-pulsations", code, artiste, titre, "audd").toString(), jeton) }
        // This device proposing the same code makes two proposals, and the returned state must now
        // be sure.
        val etat = runBlocking { app.codes.envoyer("nrj", "nrj-pulsations", code, artiste, titre, "audd") }
        assertTrue("$etat", etat!!.sur)
        // Waits up to 60 s for the trusted code to come round again in the stream.
        repeat(600) { if (EtatLecture.titre.value?.titre?.titre != titre) LanceurApp.laisserFiler(100) }
        attendre(artiste, titre)
        // The method shows the title came from the trusted code.
        assertEquals(Methode.NRJAUDIO, EtatLecture.titre.value!!.methode)

        // Le code suivant, inconnu : le morceau précédent ne reste pas affiché. Arrêt, puis le
        // morceau appris sur l'appareil (comme après une reconnaissance) : rejouée sur ce même
        // code, la station le relit et montre ce morceau.
        val suivant = PULSATIONS.keys.first { it != code }
        // With two codes in the table, the other one is the next code; this waits up to 30 s for
        // the stream to announce it.
        repeat(300) { if (EtatLecture.codeInconnu.value?.second != suivant) LanceurApp.laisserFiler(100) }
        attendre(CodesTitres.NON_COMMUNIQUE, "Reconnaître")
        Telecommande(app).apply { connecter() }.arreter()
        LanceurApp.laisserFiler(1000)
        val (artisteSuivant, titreSuivant) = PULSATIONS.getValue(suivant)
        // noterReconnu records the song for that code on this device, as a recognition would.
        runBlocking { app.codes.noterReconnu("nrj", suivant, artisteSuivant, titreSuivant) }
        LanceurApp.ecouter(app, "nrj-pulsations")
        Navigation.ouvrir(Ecran.LECTURE)
        attendre(artisteSuivant, titreSuivant)
    }

    /**
     * PULSATIONS maps each code the stream sends to its artist and title.
     */
    private companion object {
        /** Les morceaux de Pulsations par leur code (stubs/donnees/stations.json). */
        val PULSATIONS = mapOf("nrjaudio_41207" to ("Zoé Marin" to "Plein phare"), "nrjaudio_41208" to ("Léo Castel" to "Minuit vingt"))
    }
}
