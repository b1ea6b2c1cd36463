package fr.talraria.aceradios

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import fr.talraria.aceradios.LanceurApp.Companion.attendre
import fr.talraria.aceradios.LanceurApp.Companion.cliquer
import fr.talraria.aceradios.LanceurApp.Companion.saisir
import fr.talraria.aceradios.lecture.LectureService
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * L'accueil et les écrans des radios, l'app entière sur le remplaçant du site (stubs/) : les
 * questions du premier lancement sont déjà répondues.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AccueilRadiosTest {
    private var lecture: LectureService? = null

    @After
    fun fermer() {
        lecture?.onDestroy()
    }

    @Test
    fun accueilRechercheFicheEtEcransDesRadios() {
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        lecture = LanceurApp.brancherLecture(RuntimeEnvironment.getApplication())
        val activite = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()

        // L'accueil montre le catalogue ; la recherche le filtre ; la fiche d'une station s'ouvre.
        attendre("Cap Tempo", "Ondes Claires", "Jazz à Quai")
        saisir("#recherche-stations", "jazz")
        assertFalse("Cap Tempo" in attendre("1 station", "Jazz à Quai").joinToString())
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
        entree("radios", "Toutes les stations · 11", "Nuit Électro")
        // L'annuaire Icecast, une fois activé : son en-tête date le fichier que le site a fait.
        (RuntimeEnvironment.getApplication() as RadiosApp).annuaire.activer()
        cliquer("#entree-radios")
        generateSequence(LanceurApp.noeud("#groupe-")) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }(10_000f, 0f)
        cliquer("#groupe-annuaire")
        attendre("Annuaire dir.xiph.org du " + LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRANCE)))
        activite.onBackPressedDispatcher.onBackPressed()
        // Le classement, calculé par le site d'après ce que ses flux ont joué.
        entree("top40", "Classement partiel", " diffusion", "▶ ")
        // Les changements du catalogue : deux ajouts, une disparue.
        entree("nouveautes", "Ajoutées · 2", "Disparues · 1", "Cap Tempo")
        cliquer("#entree-trouver-radio")
        attendre("Trouver une radio")
        saisir("#champ-trouver", artiste)
        LanceurApp.noeud("#champ-trouver").config[SemanticsActions.OnImeAction].action!!()
        // Le site cherche dans ce que ses flux ont diffusé : l'artiste en cours sur Jazz à Quai.
        attendre("Jazz à Quai", "a diffusé « ")
    }
}
