package fr.talraria.aceradios

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Les podcasts par l'app entière, avec le remplaçant du site : catalogue (emissions.php), ajout
 * par l'adresse d'un flux servi sous son nom public, fiche, file, lecteur, pubs et instants.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmissionsAppTest {
    @Test
    fun uneEmissionSuivieParSonFluxSEcouteDeLaFileAuLecteur() {
        LanceurApp.pointerSite()
        // Le parcours de démarrage est fait : l'accueil s'ouvre.
        val prefs = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fr.talraria.aceradios-dataDir").toFile(), "shared_prefs")
        File(prefs, "demarrage.xml").writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><boolean name=\"fait\" value=\"true\" /></map>\n")
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        LanceurApp.brancherLecture(app)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        LanceurApp.laisserFiler(2000)

        // Le catalogue (emissions.php), puis l'ajout par l'adresse du flux, suivi du dernier épisode.
        Navigation.ouvrir(Ecran.EMISSIONS)
        LanceurApp.laisserFiler(4000)
        cliquer("Découvrir")
        attendre("La Matinale claire")
        cliquer("Ajouter")
        LanceurApp.laisserFiler(500)
        cliquer("#ajout-onglet-2")
        LanceurApp.laisserFiler(500)
        saisir("ajout-adresse", "https://podcasts.ondes-claires.fr/flux/jazz-des-quais.xml")
        LanceurApp.laisserFiler(500)
        cliquer("#ajout-adresse-valider")
        attendre("#mode-dernier")
        cliquer("#mode-dernier")
        LanceurApp.laisserFiler(1000)
        cliquer("#ajout-fermer")
        cliquer("Mes émissions")
        LanceurApp.laisserFiler(2000)
        val id = app.suivisEmissions.suivis.value.single().id
        assertTrue(textes().toString(), "#mon-emission-$id" in textes().joinToString())

        // Sa fiche liste les épisodes du flux.
        Navigation.ouvrir(Destination.ficheEmission(id))
        attendre("#liste-episodes")
        noeud("#liste-episodes").config[SemanticsActions.ScrollToIndex].action!!.invoke(1)
        LanceurApp.laisserFiler(500)
        val episode = app.emissions.copie(id).gardes[1]
        assertTrue(textes().toString(), "#episode-${episode.id}" in textes().joinToString())

        // L'épisode mis en file s'écoute par le lecteur ; une pub notée ouvre l'écran des pubs.
        app.emissions.ajouterALaFile(id, episode)
        cliquer("Retour")
        attendre("File")
        cliquer("File")
        LanceurApp.laisserFiler(1000)
        cliquer("#file-ecouter")
        attendre("${episode.titre} #mini-lecteur-titre")
        cliquer("#episode-etait-une-pub")
        attendre("#episode-pubs")
        cliquer("#episode-pubs")
        LanceurApp.laisserFiler(1000)
        assertTrue(textes().toString(), "#pub-section-0" in textes().joinToString())

        // À la fin, l'épisode est écouté et la file vide.
        attendre(45_000) { app.suivisEmissions.suivi(id)!!.estEcoute(episode) }
        assertTrue(app.suivisEmissions.suivi(id)!!.estEcoute(episode))
        assertTrue(app.fileEcoute.file.value.isEmpty())

        Navigation.ouvrir(Ecran.INSTANTS)
        LanceurApp.laisserFiler(1000)
        assertTrue(textes().toString(), "#ecran-instants" in textes())
    }

    /** Laisse filer le temps jusqu'à ce qu'un nœud porte [quoi] (30 s au plus). */
    private fun attendre(quoi: String) = attendre(30_000) { noeuds().any { texte(it).contains(quoi) } }

    private fun attendre(ms: Long, fait: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (!fait() && System.currentTimeMillis() < fin) LanceurApp.laisserFiler(250)
    }

    /** Les nœuds sémantiques des fenêtres affichées, dessinées d'abord (comme Lancement les lit). */
    private fun noeuds(): List<SemanticsNode> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isShown }
            .onEach { it.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(it.width, it.height, android.graphics.Bitmap.Config.ARGB_8888))) }
            .flatMap(::composes)
            .flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
    }

    private fun composes(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composes(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texte(n: SemanticsNode) = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        n.config.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
    ).joinToString(" ")

    private fun textes() = noeuds().map(::texte).filter { it.isNotBlank() }

    private fun noeud(quoi: String) = noeuds().firstOrNull { texte(it).contains(quoi) } ?: error("$quoi absent de ${textes()}")

    /** Clique le nœud portant [quoi], ou son premier parent cliquable. */
    private fun cliquer(quoi: String) {
        var n: SemanticsNode? = noeud(quoi)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun saisir(tag: String, valeur: String) {
        noeud("#$tag").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(valeur))
    }
}
