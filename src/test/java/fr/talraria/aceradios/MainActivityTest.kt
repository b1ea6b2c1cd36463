package fr.talraria.aceradios

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import fr.talraria.aceradios.coeur.TexteSeparation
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

/** Les intents que reçoit MainActivity : extra d'écran, partage de texte, lien d'enrôlement, recherche vocale. */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainActivityTest {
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
        activite.newIntent(lecture)
        LanceurApp.laisserFiler(1000)
        assertTrue(LanceurApp.fenetres().flatMap { LanceurApp.textes(it) }.toString(), "ecran-lecture" in etiquettes())
        // L'extra est effacé après lecture : une recréation ne rouvre pas l'écran.
        assertEquals(null, activite.get().intent.getStringExtra(MainActivity.EXTRA_ECRAN))

        activite.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Artiste - Titre"))
        LanceurApp.laisserFiler(500)
        val textes = LanceurApp.fenetres().flatMap { LanceurApp.textes(it) }
        // Le dialogue du titre reçu, avec le texte partagé (TIRET vidé : le texte n'est pas coupé).
        assertTrue(textes.toString(), "Artiste - Titre" in textes && "Ajouter aux titres aimés" in textes)
        ViewModelProvider(activite.get())[RadiosViewModel::class.java].titrePartage.value = null

        activite.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("acewebradio://enroler?code=ABCDE-12345")))
        LanceurApp.laisserFiler(500)
        // Le code reçu mène aux réglages, où la carte « Appareil » le reprend.
        assertTrue(etiquettes().toString(), "reglages-retour" in etiquettes())

        // « Play from search » : la station nommée joue, sur l'écran de lecture.
        activite.newIntent(Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Cap Tempo"))
        LanceurApp.laisserFiler(1500)
        val lu = LanceurApp.fenetres().flatMap { LanceurApp.textes(it) }
        assertTrue(lu.toString(), "ecran-lecture" in etiquettes() && lu.any { "Cap Tempo" in it })
    }

    /** Après une mise à jour d'une installation qui a des données, l'avis de séparation de myMusic, avec ses mots. */
    @Test
    fun avisDeSeparation() {
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { firstInstallTime = 1_000; lastUpdateTime = 2_000 }
        app.reglages.definirFavori("ondes-claires", true)
        LanceurApp.brancherLecture(app)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        LanceurApp.attendre(TexteSeparation.TITRE, TexteSeparation.CORPS, TexteSeparation.BOUTON, TexteSeparation.BOUTON_TELECHARGER)
    }

    /** Les étiquettes de test (testTag) des nœuds Compose à l'écran. */
    private fun etiquettes() = LanceurApp.noeuds().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }
}
