/*
 * Drives the whole app through its home screen against the test site. It first checks that the
 * lucky pick does nothing before the catalogue loads. It then covers the lucky pick, the station
 * search and station page, the directory, the chart, the catalogue changes and the find-a-station
 * search. The artist read from the station page feeds the last search, so the steps must run in
 * this order.
 */
package fr.talraria.aceradios

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import fr.talraria.aceradios.LanceurApp.Companion.attendre
import fr.talraria.aceradios.LanceurApp.Companion.cliquer
import fr.talraria.aceradios.LanceurApp.Companion.saisir
import fr.talraria.aceradios.lecture.LectureService
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Telecommande
import fr.talraria.aceradios.ui.jAiDeLaChance
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * L'accueil (« J'ai de la chance » compris) et les écrans des radios, l'app entière sur le
 * remplaçant du site (stubs/) : les questions du premier lancement sont déjà répondues.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccueilRadiosTest {
    private var lecture: LectureService? = null

    @After
    fun fermer() {
        // lecture stays null when the test fails before playback is connected, and then nothing is
        // destroyed.
        lecture?.onDestroy()
    }

    @Test
    fun accueilRechercheFicheEtEcransDesRadios() {
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        lecture = LanceurApp.brancherLecture(app)
        // Catalogue pas encore chargé : « J'ai de la chance » ne lance rien.
        RadiosViewModel(app).let { avant ->
            assertNull(avant.catalogue.value.catalogue)
            // This view model is made before any activity exists and sees no catalogue yet, so the
            // pick leaves enEvidence null.
            jAiDeLaChance(avant, Telecommande(app))
            assertNull(avant.enEvidence.value)
        }
        val activite = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

        // L'accueil montre le catalogue ; la recherche le filtre ; la fiche d'une station s'ouvre.
        attendre("Cap Tempo", "Ondes Claires", "Jazz à Quai")
        // « J'ai de la chance » : la station tirée joue (le sous-titre du mini-lecteur finit par son
        // nom), sa carte est mise en évidence et montrée ; chaque touche tire à nouveau.
        val modele = ViewModelProvider(activite)[RadiosViewModel::class.java]
        // Returns the picked station id after waiting up to 100 steps of 100 ms for the mini
        // player to show the station's name.
        fun auHasard(): String {
            cliquer("J'ai de la chance")
            val id = modele.enEvidence.value!!
            val nom = app.catalogue.catalogue!!.station(id)!!.nom
            attendre("Fiche de $nom")
            // The mini player's lines are the children of its title node's parent; one must be the
            // name itself or end with " · " followed by the name.
            fun joue() = LanceurApp.noeud("#mini-lecteur-titre").parent!!.children.map(LanceurApp::texte).any { it == nom || it.endsWith(" · $nom") }
            repeat(100) { if (!joue()) LanceurApp.laisserFiler(100) }
            assertTrue(nom, joue())
            return id
        }
        // The first pick is kept; up to three more picks follow, and any stops at the first one
        // that differs.
        val premiere = auHasard()
        // La même station revient une fois sur cent environ (deux tirages) : trois touches au plus.
        assertTrue((1..3).any { auHasard() != premiere })
        saisir("#recherche-stations", "jazz")
        assertFalse("Fiche de Cap Tempo" in attendre("1 station", "Jazz à Quai").joinToString())
        cliquer("Fiche de Jazz à Quai")
        // La fiche : résumé du catalogue et derniers titres, joués par le flux du remplaçant.
        val artiste = attendre("Jazz des bords de Loire.", "Derniers titres", " · en cours · ")
            .first { " · en cours · " in it }.substringBefore(" · ")
        activite.onBackPressedDispatcher.onBackPressed()
        saisir("#recherche-stations", "")

        fun entree(tag: String, vararg textes: String) {
            cliquer("#entree-$tag")
            attendre(*textes)
            activite.onBackPressedDispatcher.onBackPressed()
        }
        // L'annuaire : les groupes et toutes les stations du catalogue.
        entree("radios", "Toutes les stations · 12", "Nuit Électro")
        // L'annuaire Icecast, une fois activé : son en-tête date le fichier que le site a fait.
        (RuntimeEnvironment.getApplication() as RadiosApp).annuaire.activer()
        cliquer("#entree-radios")
        // Walks up from the first group node to the nearest ancestor that can scroll, then scrolls
        // it 10000 px sideways so the last group comes into view.
        generateSequence(LanceurApp.noeud("#groupe-")) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }(10_000f, 0f)
        cliquer("#groupe-annuaire")
        // The expected header date is today written in French: the day without a leading zero and
        // the full month name.
        attendre("Annuaire dir.xiph.org du " + LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRANCE)))
        activite.onBackPressedDispatcher.onBackPressed()
        // Le classement, calculé par le site d'après ce que ses flux ont joué.
        entree("top40", "Classement partiel", " diffusion", "▶ ")
        // Les changements du catalogue : deux ajouts, une disparue.
        entree("nouveautes", "Ajoutées · 2", "Disparues · 1", "Cap Tempo")
        cliquer("#entree-trouver-radio")
        attendre("Trouver une radio")
        // artiste is the text before the first " · " of the station page's now-playing line, so
        // "Artist · en cours · …" gives "Artist".
        saisir("#champ-trouver", artiste)
        // Triggers the keyboard action of the field, which submits the search.
        LanceurApp.noeud("#champ-trouver").config[SemanticsActions.OnImeAction].action!!()
        // Le site cherche dans ce que ses flux ont diffusé : l'artiste en cours sur Jazz à Quai.
        attendre("Jazz à Quai", "a diffusé « ")
    }
}
