/*
 * Runs the app against the site at SiteRemplacement.base and walks through a single test in three
 * stages, in order: the startup questions, every settings section, then account enrolment,
 * synchronisation and unlinking. demarrer must come first because it sets the lateinit service and
 * activity that the @After method tears down. Each stage ends where the next one starts, either on
 * the settings list or back there through "reglages-retour". The UI helpers find a node by its
 * texts or test tag, walk up its parents to reach the semantic action, invoke it and let time
 * pass. poster talks to the site directly over HTTPS to act as a second device.
 */
package fr.talraria.aceradios

import android.content.Intent
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import fr.talraria.aceradios.LanceurApp.Companion.noeuds
import fr.talraria.aceradios.coeur.ReponseCompte
import fr.talraria.aceradios.coeur.RubriqueReglages
import fr.talraria.aceradios.lecture.LectureService
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Les questions de démarrage, les réglages et le compte, à l'écran de l'app lancée sur le
 * remplaçant du site.
 */
@RunWith(LanceurApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ParcoursReglagesTest {
    /**
     * Both fields are set in demarrer and must be set before arreter runs.
     */
    private lateinit var lecture: LectureService
    private lateinit var activite: ActivityController<MainActivity>

    /** L'activité et la session media3 se ferment : rien ne reste à l'écoute au test suivant. */
    @After
    fun arreter() {
        // The activity goes through the usual pause, stop and destroy order before the service is
        // destroyed.
        activite.pause().stop().destroy()
        lecture.onDestroy()
    }

    /**
     * Un seul test en trois temps, dans une seule app : sous Robolectric, une app relancée dans
     * le même bac à sable par un second test n'y navigue plus.
     */
    @Test
    fun demarrageReglagesEtCompte() {
        val app = demarrer()
        questionsDeDemarrageJusquALaFin(app)
        cliquer("entree-reglages", 1000)
        chaqueRubriqueSOuvreAdresseCleAuddEtVersion(app)
        enroleParCompteSynchroniseEtDelie(app)
    }

    private fun questionsDeDemarrageJusquALaFin(app: RadiosApp) {
        assertTrue(present("demarrage-radios"))
        // The first node whose tag has the station prefix is used; otherwise trouver raises an
        // error that lists the screen texts.
        val station = noeuds().firstOrNull { tag(it).startsWith("demarrage-station-") } ?: trouver("demarrage-station-")
        station.action(SemanticsActions.OnClick)()
        // Each "next" reveals the following step, tagged "demarrage-<step>", with 2000 ms allowed
        // per step.
        for (etape in listOf("emissions", "pubs", "mymusic", "enrolement")) {
            cliquer("demarrage-suivant", 2000)
            assertTrue(etape, present("demarrage-$etape"))
        }
        // Skipping the enrolment step is what leads to the PLUS_TARD answer checked at the end.
        cliquer("demarrage-passer")
        assertTrue(present("demarrage-fin"))
        cliquer("demarrage-suivant")
        assertFalse(app.demarrage.visible.value)
        // The station id is the tag without its prefix, so "demarrage-station-cap-tempo" gives
        // "cap-tempo".
        assertTrue(tag(station).removePrefix("demarrage-station-") in app.reglages.favoris.value)
        assertEquals(ReponseCompte.PLUS_TARD, app.demarrage.reponseCompte())
    }

    private fun chaqueRubriqueSOuvreAdresseCleAuddEtVersion(app: RadiosApp) {
        // Looping over every enum entry means a new section is also opened and closed.
        for (rubrique in RubriqueReglages.entries) {
            cliquer(rubrique.titre)
            // The section list's tag disappearing shows that the section page replaced it.
            assertFalse(rubrique.titre, present("reglages-rubriques"))
            when (rubrique) {
                RubriqueReglages.RECONNAISSANCE -> {
                    saisir("champ-cle-audd", "cle-essai-0123456789")
                    cliquer("enregistrer-audd")
                    assertEquals("cle-essai-0123456789", app.audd.cle())
                }
                RubriqueReglages.AVANCE -> {
                    // An http address is refused, so the base remains the site's address.
                    saisir("Adresse du site", "http://radio.example")
                    cliquer("Enregistrer")
                    assertEquals(SiteRemplacement.base, app.reglages.base.value)
                    saisir("Adresse du site", "https://radio.example")
                    cliquer("Enregistrer")
                    assertEquals("https://radio.example", app.reglages.base.value)
                    // Restoring the original address lets the later account requests reach the
                    // same site.
                    saisir("Adresse du site", SiteRemplacement.base)
                    cliquer("Enregistrer", 2000)
                }
                RubriqueReglages.A_PROPOS -> assertTrue(texte("version-a-propos").contains("2026.12.01.3"))
                else -> {}
            }
            cliquer("reglages-retour")
            assertTrue(rubrique.titre, present("reglages-rubriques"))
        }
    }

    /** Enrôlé par compte : le code du remplaçant bute sur le motif vidé d'ApiSite.enrolement. */
    private fun enroleParCompteSynchroniseEtDelie(app: RadiosApp) {
        cliquer(RubriqueReglages.COMPTE.titre)
        cliquer("Compte")
        saisir("Pseudo ou e-mail", "camille")
        saisir("Mot de passe", "ondes-claires-2026")
        cliquer("Enrôler cet appareil", 3000)
        assertNotNull(app.appareil.infos.value)
        assertTrue(present("Enrôlé : "))

        // Un autre appareil du compte envoie un réglage de station ; celui-ci en a un à lui.
        val autre = poster("/api/v1/enroler-compte.php", """{"pseudo":"camille","mot_de_passe":"ondes-claires-2026","nom":"Autre"}""")
            .jsonObject["jeton"]!!.jsonPrimitive.content
        val recu = """{"type":"station_reglage","":"cap-tempo","donnees":{"pochette_radio":true}}"""
        // As the other device, this pushes a setting for "cap-tempo".
        poster("/api/v1/synchro.php", """{"curseur":0,"changements":[$recu]}""", autre)
        // A local setting on another station gives this device a change of its own to send.
        app.reglages.definirPochetteRadio("onde-publique", true)
        cliquer("reglages-retour")
        cliquer(RubriqueReglages.SYNCHRO.titre)
        cliquer("Synchroniser maintenant", 3000)
        assertTrue("cap-tempo" in app.reglages.pochetteRadioStations.value)
        // Reading from cursor 0 as the other device must return a station_reglage change.
        val retour = poster("/api/v1/synchro.php", """{"curseur":0,"changements":[]}""", autre).toString()
        assertTrue(retour, retour.contains("station_reglage"))

        cliquer("reglages-retour")
        cliquer(RubriqueReglages.COMPTE.titre)
        cliquer("Délier")
        // The second click reaches the confirmation button because trouver takes the last matching
        // node.
        cliquer("Délier", 2000) // celui de la confirmation
        assertNull(app.appareil.infos.value)
    }

    /** L'app lancée sur le remplaçant, sur une installation neuve. */
    private fun demarrer(): RadiosApp {
        LanceurApp.pointerSite()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        lecture = LanceurApp.brancherLecture(app)
        activite = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // 3000 ms lets the first screen load from the site before any assertion.
        LanceurApp.laisserFiler(3000)
        return app
    }

    /**
     * This sends the body with doOutput set, which makes HttpURLConnection use POST, adds a bearer
     * header when a token is given and parses the reply as JSON; the cast fails if the base is not
     * https.
     */
    private fun poster(chemin: String, corps: String, jeton: String? = null) =
        (URL(SiteRemplacement.base + chemin).openConnection() as HttpsURLConnection).run {
            jeton?.let { setRequestProperty("Authorization", "Bearer $it") }
            doOutput = true
            outputStream.use { it.write(corps.toByteArray()) }
            Json.parseToJsonElement(inputStream.reader().readText())
        }

    /**
     * An untagged node yields an empty string, so callers never deal with null.
     */
    private fun tag(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.TestTag).orEmpty()
    /**
     * The tag is added to the texts so that one key can match either a visible text or a test tag.
     */
    private fun textes(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + tag(n)
    /**
     * The key must equal a whole text or tag, and the last match in node order wins.
     */
    private fun trouver(cle: String) = noeuds().lastOrNull { cle in textes(it) }
        ?: error("« $cle » absent de l'écran : ${noeuds().flatMap(::textes).filter(String::isNotEmpty)}")
    /**
     * Matching by prefix lets a text such as "Enrôlé : " followed by a name be found.
     */
    private fun present(debut: String) = noeuds().any { n -> textes(n).any { it.startsWith(debut) } }
    private fun texte(cle: String) = trouver(cle).config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    /** L'action du nœud, ou du premier parent qui la porte (le bouton d'un libellé). */
    private fun <T : Function<Boolean>> SemanticsNode.action(cle: SemanticsPropertyKey<AccessibilityAction<T>>): T =
        generateSequence(this) { it.parent }.firstNotNullOf { it.config.getOrNull(cle)?.action }

    /**
     * Each click then lets 800 ms pass by default; slower steps pass a longer wait.
     */
    private fun cliquer(cle: String, attente: Long = 800) {
        trouver(cle).action(SemanticsActions.OnClick)()
        LanceurApp.laisserFiler(attente)
    }

    private fun saisir(cle: String, texte: String) {
        trouver(cle).action(SemanticsActions.SetText)(AnnotatedString(texte))
        LanceurApp.laisserFiler(300)
    }
}
