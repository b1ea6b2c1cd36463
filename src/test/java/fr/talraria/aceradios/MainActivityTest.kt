/*
 * Sends MainActivity a series of intents under Robolectric and checks the resulting Compose
 * screens by reading their semantics nodes. intentsRecus runs one sequence on a single activity:
 * the playback-screen extra, a text share, an enrolment link and a play-from-search query. It then
 * rebuilds the activity with wide qualifiers, so the station started by the search is still the
 * one playing. After each screen appears, lectureLisible checks it, using coupe to detect text
 * that wraps or ends in an ellipsis and etiquettes to collect test tags. avisDeSeparation only
 * prepares package info and a favourite before launching, then waits for the notice texts.
 */
package fr.talraria.aceradios

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import fr.talraria.aceradios.coeur.TexteSeparation
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.ui.BlocFicheTitre
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.RadiosViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Les intents que reçoit MainActivity : extra d'écran, partage de texte, lien d'enrôlement, recherche vocale ;
 * l'écran de lecture ouvert par la notification, sur un téléphone et sur un écran large.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainActivityTest {
    /**
     * L'écran de lecture montre une seule pochette (la jaquette, ou les [initiales] de la station sur
     * une case d'au moins 96 dp), ses textes entiers sur une ligne (titre, artiste, station, boutons ;
     * les initiales des logos se plient à leur case) et les boutons de ses actions de pleine taille.
     */
    private fun lectureLisible(initiales: String) {
        // Waiting for the first and last action labels ensures the screen has composed before any
        // node is measured.
        LanceurApp.attendre("J'aime ce titre", "Minuterie d'arrêt")
        val noeuds = LanceurApp.noeuds()
        // Density turns the dp thresholds into pixels; with the xhdpi qualifier it is 2, so 96 dp
        // becomes 192 px and 40 dp becomes 80 px.
        val dp = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        // A node counts as a cover only if its parent box reaches 96 dp, so smaller boxes showing
        // the same initials are ignored.
        val pochettes = noeuds.filter { n ->
            LanceurApp.texte(n).let { it == initiales || it == "Jaquette" } && n.layoutInfo.parentInfo!!.width >= 96 * dp
        }
        // Exactly one cover is expected: zero means none is shown, and two means both the artwork
        // and the initials are shown.
        assertEquals(1, pochettes.size)
        val coupes = noeuds.filter { n -> LanceurApp.texte(n) != initiales && coupe(n) }
        // Comparing with an empty list makes a failure print the texts that were cut.
        assertEquals(emptyList<String>(), coupes.map(LanceurApp::texte))
        for (action in listOf("J'aime ce titre", "Ajouter la station aux favoris", "Ouvrir le morceau ↗", "Minuterie d'arrêt")) {
            // The width is measured on the labelled node's parent, the button itself, and the
            // action name serves as the failure message.
            assertTrue(action, LanceurApp.noeud(action).parent!!.boundsInRoot.width >= 40 * dp)
        }
    }

    @Test
    fun intentsRecus() {
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        LanceurApp.brancherLecture(app)
        val activite = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // L'intent de la notification de lecture, une station jouant : l'écran de lecture s'ouvre.
        LanceurApp.ecouter(app)
        val lecture = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ECRAN, MainActivity.ECRAN_LECTURE)
        // newIntent delivers to the running activity instead of recreating it, so the extra
        // handling is reached from the new-intent path.
        activite.newIntent(lecture)
        LanceurApp.laisserFiler(1000)
        // On failure, the message lists every text from every window.
        assertTrue(LanceurApp.fenetres().flatMap { LanceurApp.textes(it) }.toString(), "ecran-lecture" in etiquettes())
        lectureLisible("OC")
        // L'extra est effacé après lecture : une recréation ne rouvre pas l'écran.
        assertEquals(null, activite.get().intent.getStringExtra(MainActivity.EXTRA_ECRAN))

        activite.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Artiste - Titre"))
        LanceurApp.laisserFiler(500)
        val textes = LanceurApp.fenetres().flatMap { LanceurApp.textes(it) }
        // Le dialogue du titre reçu, avec le texte partagé (TIRET vidé : le texte n'est pas coupé).
        assertTrue(textes.toString(), "Artiste - Titre" in textes && "Ajouter aux titres aimés" in textes)
        // Resetting the view model's shared title to null removes the share dialog, so it does not
        // cover the screens checked next.
        ViewModelProvider(activite.get())[RadiosViewModel::class.java].titrePartage.value = null

        // The code travels as the query parameter of the custom-scheme link.
        activite.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("acewebradio://enroler?code=ABCDE-12345")))
        LanceurApp.laisserFiler(500)
        // Le code reçu mène aux réglages, où la carte « Appareil » le reprend.
        assertTrue(etiquettes().toString(), "reglages-retour" in etiquettes())

        // « Play from search » : la station nommée joue, sur l'écran de lecture.
        activite.newIntent(Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Cap Tempo"))
        // This wait is longer than the others because the query must resolve to a station and
        // start it before the playback screen can show it.
        LanceurApp.laisserFiler(1500)
        val lu = LanceurApp.fenetres().flatMap { LanceurApp.textes(it) }
        assertTrue(lu.toString(), "ecran-lecture" in etiquettes() && lu.any { "Cap Tempo" in it })
        // The initials expected change to "CT" because the searched station now plays.
        lectureLisible("CT")

        // Sur un écran large, l'écran de lecture est à côté du panneau des titres précédents.
        activite.pause().stop().destroy()
        RuntimeEnvironment.setQualifiers("w900dp-h500dp")
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().apply {
            // Waiting for the station sheet label confirms that the new activity has composed
            // before the playback extra is sent to it.
            LanceurApp.attendre("Fiche de Cap Tempo")
            // (L'intent précédent a perdu son extra, lu une fois.)
            newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_ECRAN, MainActivity.ECRAN_LECTURE))
        }
        LanceurApp.laisserFiler(1000)
        // The wide layout is recognised by the presence of the previous-titles panel tag.
        assertTrue(etiquettes().toString(), "panneau-titres-precedents" in etiquettes())
        lectureLisible("CT")
        // La fiche du titre joué, onglet « Diffusions » : chiffres, frise puis stations.
        val joue = EtatLecture.titre.value!!.titre
        Navigation.ouvrir(Destination.ficheTitre(joue.artiste, joue.titre))
        LanceurApp.diffusionsEmpilees()
        // Les onglets, à côté de l'en-tête, gardent leur libellé entier.
        val onglets = LanceurApp.noeuds().filter { LanceurApp.texte(it) in BlocFicheTitre.entries.map(BlocFicheTitre::libelle) }
        assertTrue(onglets.size >= BlocFicheTitre.entries.size)
        assertEquals(emptyList<String>(), onglets.filter(::coupe).map(LanceurApp::texte))
    }

    /** Après une mise à jour d'une installation qui a des données, l'avis de séparation de myMusic, avec ses mots. */
    @Test
    fun avisDeSeparation() {
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        // An install time of 1000 that is earlier than an update time of 2000 makes the package
        // look updated rather than freshly installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { firstInstallTime = 1_000; lastUpdateTime = 2_000 }
        // A favourite gives the installation some data, the other condition for the notice.
        app.reglages.definirFavori("ondes-claires", true)
        LanceurApp.brancherLecture(app)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        // All four notice texts must be on screen.
        LanceurApp.attendre(TexteSeparation.TITRE, TexteSeparation.CORPS, TexteSeparation.BOUTON, TexteSeparation.BOUTON_TELECHARGER)
    }

    /** Vrai si le texte du nœud passe à la ligne ou finit en « … ». */
    private fun coupe(n: SemanticsNode): Boolean {
        // The action fills this list rather than returning results.
        val mises = mutableListOf<TextLayoutResult>()
        // A node without the text-layout action leaves the list empty, so it never counts as cut.
        n.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(mises)
        return mises.any { it.lineCount > 1 || it.isLineEllipsized(0) }
    }

    /** Les étiquettes de test (testTag) des nœuds Compose à l'écran. */
    private fun etiquettes() = LanceurApp.noeuds().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
}
