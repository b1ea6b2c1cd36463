package fr.talraria.aceradios

import android.app.SearchManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * La station écoutée (« Ondes du Midi », titrée par l'API de son groupe sur le remplaçant) : ses
 * titres passent à l'écran de lecture, au mini-lecteur, dans l'historique, les titres aimés, les
 * titres précédents et la fiche du titre (crédits du remplaçant de MusicBrainz).
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TitresEcoutesTest {
    private lateinit var racine: View

    @Test
    fun titresDeLaStationEcoutee() {
        LanceurApp.pointerSite()
        // Le parcours de démarrage est déjà fait, comme DepotDemarrage le note.
        File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fr.talraria.aceradios-dataDir").toFile(), "shared_prefs/demarrage.xml")
            .writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><boolean name=\"fait\" value=\"true\" /></map>\n")
        LanceurApp.brancherLecture(RuntimeEnvironment.getApplication())
        // « Écouter Ondes du Midi » : la recherche vocale lance la station et ouvre l'écran de lecture.
        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Ondes du Midi")
        racine = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().window.decorView
        LanceurApp.laisserFiler(10_000)

        val chansons = listOf("Sud", "Ma rue")
        val lecture = textes("ecran-lecture")
        assertTrue(lecture.toString(), lecture.any { "Ondes du Midi" in it } && lecture.any { c -> chansons.any { it in c } })

        Navigation.depuisExterieur(Destination.ACCUEIL)
        LanceurApp.laisserFiler(2000)
        val mini = textes("mini-lecteur")
        assertTrue(textes().toString(), mini.any { "Ondes du Midi" in it } && mini.any { c -> chansons.any { it in c } })

        Navigation.ouvrir(Destination.historique())
        LanceurApp.laisserFiler(3000)
        val titre = textes().firstOrNull { it in chansons }
        assertTrue(textes().toString(), titre != null)
        cliquer { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("J'aime ce titre") == true }
        LanceurApp.laisserFiler(2000)

        Navigation.ouvrir(Ecran.AIMES)
        LanceurApp.laisserFiler(2000)
        assertTrue(textes().toString(), titre!! in textes("ecran-aimes"))

        Navigation.ouvrir(Destination.titresPrecedents("lag-rfm-123"))
        LanceurApp.laisserFiler(3000)
        assertTrue(textes().toString(), textes("titres-precedents").any { it in chansons })

        Navigation.ouvrir(Destination.ficheTitre("Noé Balland", "Sud"))
        LanceurApp.laisserFiler(2000)
        cliquer { it.config.getOrNull(SemanticsProperties.TestTag) == "onglet-credits" }
        LanceurApp.laisserFiler(3000)
        assertTrue(textes().toString(), "ISRC : FRZ242400005" in textes("bloc-credits"))
    }

    /** Les nœuds sémantiques de la fenêtre, après l'avoir dessinée (sous Robolectric, le dessin place les vues). */
    private fun noeuds(): List<SemanticsNode> {
        racine.draw(Canvas(Bitmap.createBitmap(racine.width, racine.height, Bitmap.Config.ARGB_8888)))
        fun vue(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { vue(g.getChildAt(it)) } }
        return vue(racine)!!.semanticsOwner.getAllSemanticsNodes(false)
    }

    /** Les textes des nœuds (sous celui marqué [marque], s'il est donné). */
    private fun textes(marque: String? = null): List<String> {
        fun sous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { sous(it) }
        val tous = noeuds()
        val choisis = marque?.let { m -> tous.filter { it.config.getOrNull(SemanticsProperties.TestTag) == m }.flatMap { sous(it) } } ?: tous
        return choisis.flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
    }

    /** Touche le premier nœud qui répond à [quel], ou son plus proche parent cliquable. */
    private fun cliquer(quel: (SemanticsNode) -> Boolean) {
        var n: SemanticsNode? = noeuds().first(quel)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
