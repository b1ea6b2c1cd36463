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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/** Les podcasts par l'app entière, avec le remplaçant du site (catalogue, flux sous leur nom public). */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EmissionsAppTest {
    @Test
    fun lePodcastSuiviSEcouteDeLaFileAuLecteur() {
        LanceurApp.pointerSite()
        val prefs = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fr.talraria.aceradios-dataDir").toFile(), "shared_prefs")
        File(prefs, "demarrage.xml").writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><boolean name=\"fait\" value=\"true\" /></map>\n")
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        LanceurApp.brancherLecture(app)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        LanceurApp.laisserFiler(2000)
        Navigation.ouvrir(Ecran.EMISSIONS)
        LanceurApp.laisserFiler(4000)
        val global = WindowManagerGlobal.getInstance()
        println("RACINES: " + global.viewRootNames.map { global.getRootView(it) }.map { "$it ${it?.isShown} ${(it as? ViewGroup)?.childCount}" })
        fun arbre(v: View, r: String = ""): String = r + v.javaClass.name + " " + v.width + "x" + v.height + "\n" + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { arbre(g.getChildAt(it), "$r  ") } } ?: "")
        println("ARBRE: " + arbre(global.getRootView(global.viewRootNames[0])))
        println("HUB: " + textes())
        cliquer("Découvrir")
        LanceurApp.laisserFiler(4000)
        println("DECOUVRIR: " + textes())
        cliquer("Ajouter")
        LanceurApp.laisserFiler(1000)
        println("AJOUTER: " + textes())
        cliquer("#ajout-onglet-2")
        LanceurApp.laisserFiler(500)
        saisir("ajout-adresse", "https://podcasts.ondes-claires.fr/flux/jazz-des-quais.xml")
        LanceurApp.laisserFiler(500)
        cliquer("#ajout-adresse-valider")
        LanceurApp.laisserFiler(4000)
        println("ADRESSE: " + textes())
        cliquer("#mode-dernier")
        LanceurApp.laisserFiler(3000)
        println("SUIVI: " + textes())
        if (textes().contains("#ajout-fermer")) cliquer("#ajout-fermer")
        cliquer("Mes émissions")
        LanceurApp.laisserFiler(3000)
        println("MES: " + textes())
        val id = app.suivisEmissions.suivis.value.single().id
        Navigation.ouvrir(Destination.ficheEmission(id))
        LanceurApp.laisserFiler(4000)
        println("FICHE: " + textes())
        val episode = app.emissions.copie(id).gardes[1]
        app.emissions.ajouterALaFile(id, episode)
        cliquer("Retour")
        LanceurApp.laisserFiler(1000)
        cliquer("File")
        LanceurApp.laisserFiler(2000)
        println("FILE: " + textes())
        cliquer("#file-ecouter")
        LanceurApp.laisserFiler(5000)
        println("JOUE: " + textes())
        LanceurApp.laisserFiler(20000)
        println("FINI: " + textes() + " " + app.suivisEmissions.suivi(id))
    }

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
