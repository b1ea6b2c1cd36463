package fr.talraria.aceradios

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import fr.talraria.aceradios.LanceurApp.Companion.noeuds
import fr.talraria.aceradios.coeur.ExportAimes
import fr.talraria.aceradios.coeur.OuvrirAvec
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import java.io.File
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
 * La station écoutée (« Cap Tempo », titrée par son flux ICY sur le remplaçant) : ses
 * titres passent à l'écran de lecture, au mini-lecteur, dans l'historique, les titres aimés (leur
 * partage, l'ouverture d'un morceau selon « Ouvrir avec »), les titres précédents et la fiche du
 * titre, avec ses onglets.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class TitresEcoutesTest {
    @Test
    fun titresDeLaStationEcoutee() {
        LanceurApp.pointerSite()
        // Le parcours de démarrage est déjà fait, comme DepotDemarrage le note.
        File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fr.talraria.aceradios-dataDir").toFile(), "shared_prefs/demarrage.xml")
            .writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><boolean name=\"fait\" value=\"true\" /></map>\n")
        // The preferences file is written before the application is first requested here.
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        LanceurApp.brancherLecture(app)
        // « Écouter Cap Tempo » : la recherche vocale lance la station.
        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "Cap Tempo")
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Ten seconds of simulated time let the stream connect and the first ICY title arrive.
        LanceurApp.laisserFiler(10_000)

        val chansons = mapOf("Duo Sirocco" to "Vent du sud", "Maëlle K" to "Néons", "Orage Club" to "Tonnerre", "Lina Marchal" to "Minuit pile")
        Navigation.depuisExterieur(Destination.ACCUEIL)
        LanceurApp.laisserFiler(2000)
        // Le mini-lecteur montre le titre, ou « Connexion… » quand le flux reprend (Robolectric
        // vide le tampon audio plus vite que le temps réel), sous « artiste · station ».
        fun enCours() = chansons.keys.firstOrNull { "$it · Cap Tempo" in textes("mini-lecteur") }
        // Null when the mini player shows « Connexion… » instead of a known artist; the next
        // assert then fails and prints every text.
        val premier = chansons[enCours()]
        assertTrue(textes().toString(), premier != null)
        // Le mini-lecteur touché ouvre l'écran de lecture.
        cliquer { it.config.getOrNull(SemanticsProperties.TestTag) == "mini-lecteur-titre" }
        LanceurApp.laisserFiler(1000)
        val lecture = textes("ecran-lecture")
        assertTrue(textes().toString(), lecture.any { "Cap Tempo" in it } && premier!! in lecture)
        Navigation.depuisExterieur(Destination.ACCUEIL)
        // Au morceau suivant (30 s au plus), le premier entre dans les titres précédents.
        attendre { chansons[enCours()].let { it != null && it != premier } }
        val suivant = chansons[enCours()]

        // Aucun titre aimé : « Mes titres aimés » n'a rien à partager.
        Navigation.ouvrir(Ecran.AIMES)
        LanceurApp.laisserFiler(1000)
        // The liked screen exists, but no « Partager » text appears anywhere while the list is
        // empty.
        assertTrue(textes().toString(), textes("ecran-aimes").isNotEmpty() && "Partager" !in textes())

        Navigation.ouvrir(Destination.historique())
        LanceurApp.laisserFiler(3000)
        assertTrue(textes().toString(), premier!! in textes() && suivant!! in textes())
        // The first visible text that is a known song title; the assert below checks this title
        // after the likes.
        val titre = textes().first { it in chansons.values }
        // Each pass taps the first node whose description still contains « J'aime ce titre »; the
        // later check that two titles are liked shows the two taps reached different titles.
        repeat(2) {
            cliquer { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("J'aime ce titre") == true }
            LanceurApp.laisserFiler(2000)
        }

        Navigation.ouvrir(Ecran.AIMES)
        LanceurApp.laisserFiler(2000)
        assertTrue(textes().toString(), titre in textes("ecran-aimes"))
        // « Partager » envoie les deux titres aimés : le texte et son sujet, le CSV par le FileProvider.
        val aimes = app.aimes.liste.value
        assertEquals(2, aimes.size)
        // « Partager » starts a chooser, and the actual send intent is inside its EXTRA_INTENT.
        val envoi = lancee { LanceurApp.cliquer("Partager") }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(ExportAimes.SUJET, envoi.getStringExtra(Intent.EXTRA_SUBJECT))
        // The CSV is read back through the content resolver from the stream URI, which is how a
        // receiving app would read it.
        val csv = app.contentResolver.openInputStream(envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.reader().readText()
        for (t in aimes) {
            // The text must hold one line « artiste — titre » for each liked title, and the CSV
            // one row with both fields next to each other.
            assertTrue(envoi.getStringExtra(Intent.EXTRA_TEXT), "${t.artiste} — ${t.titre}\n" in envoi.getStringExtra(Intent.EXTRA_TEXT)!!)
            assertTrue(csv, ",${t.artiste},${t.titre}," in csv)
        }

        // « Ouvrir le morceau ↗ » du menu d'un titre (ouverture directe) suit « Ouvrir avec » : la
        // dernière application choisie, que le sélecteur dit à ReceptionChoix ; le sélecteur ;
        // l'application fixée.
        app.reglages.changerOuvrirDirect(true)
        fun menuOuvrir() {
            LanceurApp.cliquer("#menu-titre")
            LanceurApp.cliquer("#menu-ouvrir-morceau")
        }
        // Each call opens the title menu and returns the intent that this started.
        fun ouvrir() = lancee(::menuOuvrir)
        app.reglages.changerOuvrirAvec(OuvrirAvec.DERNIERE)
        // With DERNIERE and no application chosen yet, opening falls back to the chooser.
        val selecteur = ouvrir()
        assertEquals(Intent.ACTION_CHOOSER, selecteur.action)
        val choisie = ComponentName("org.exemple.lecteur", "org.exemple.lecteur.Ouvrir")
        // (Android 15 range l'IntentSender de createChooser sous EXTRA_CHOOSER_RESULT_INTENT_SENDER.)
        selecteur.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender::class.java)!!
            .sendIntent(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, choisie), null, null)
        LanceurApp.laisserFiler(500)
        assertEquals(choisie.packageName, app.reglages.derniereAppli.value)
        // Once a choice is saved, the next open goes straight to ACTION_VIEW for that package.
        assertEquals(Intent.ACTION_VIEW to choisie.packageName, ouvrir().let { it.action to it.`package` })
        app.reglages.changerOuvrirAvec(OuvrirAvec.DEMANDER)
        assertEquals(Intent.ACTION_CHOOSER, ouvrir().action)
        app.reglages.changerOuvrirAvec(OuvrirAvec.APPLI)
        app.reglages.changerAppliFixe("org.exemple.autre")
        assertEquals(Intent.ACTION_VIEW to "org.exemple.autre", ouvrir().let { it.action to it.`package` })
        // La feuille du morceau cherche dans NewPipe à l'adresse YouTube de la recherche YouTube Music.
        app.reglages.changerOuvrirDirect(false)
        val newpipe = lancee { menuOuvrir(); LanceurApp.cliquer("Rechercher dans NewPipe") }
        assertEquals("org.schabi.newpipe", newpipe.`package`)
        // The search query must be the artist and the title joined by an encoded space (%20), with
        // no '+' in either part.
        assertTrue(newpipe.dataString, newpipe.dataString!!.matches(Regex("https://www\\.youtube\\.com/results\\?search_query=[^+]+%20[^+]+")))

        Navigation.ouvrir(Destination.titresPrecedents("cap-tempo"))
        LanceurApp.laisserFiler(3000)
        // `premier`, which played before the song change, is now in the station's previous titles.
        assertTrue(textes().toString(), premier in textes("titres-precedents"))

        Navigation.ouvrir(Destination.ficheTitre("Maëlle K", "Néons"))
        LanceurApp.laisserFiler(2000)
        assertTrue(textes().toString(), listOf("Diffusions", "Crédits", "Wikipédia", "Autres titres").all { it in textes("fiche-titre") })
        // L'onglet Wikipédia interroge le remplaçant (les crédits MusicBrainz attendent un
        // enregistrement connu du site ou des morceaux enrichis, par un appareil enrôlé).
        cliquer { it.config.getOrNull(SemanticsProperties.TestTag) == "onglet-wikipedia" }
        LanceurApp.laisserFiler(3000)
        assertTrue(textes().toString(), textes("bloc-wikipedia").any { "Maëlle K" in it })
    }

    /** L'activité que [action] fait lancer. */
    private fun lancee(action: () -> Unit): Intent {
        // Clearing the queue first makes `nextStartedActivity` the activity that `action` started.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.clearNextStartedActivities()
        action()
        return app.nextStartedActivity
    }

    /** Laisse filer le temps, au plus 40 s, jusqu'à [ok]. */
    private fun attendre(ok: () -> Boolean) {
        // Up to 40 checks, with one simulated second between them; it returns without an error on
        // timeout, and the asserts that follow report the failure.
        for (i in 1..40) if (ok()) return else LanceurApp.laisserFiler(1000)
    }

    /** Les textes des nœuds (sous celui marqué [marque], s'il est donné). */
    private fun textes(marque: String? = null): List<String> {
        // The node and all its descendants, depth-first.
        fun sous(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { sous(it) }
        val tous = noeuds()
        // With a mark, only the subtrees of nodes tagged with it; a tagged node nested inside
        // another tagged node is counted twice. Without a mark, every node.
        val choisis = marque?.let { m -> tous.filter { it.config.getOrNull(SemanticsProperties.TestTag) == m }.flatMap { sous(it) } } ?: tous
        return choisis.flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
    }

    /** Touche le premier nœud qui répond à [quel], ou son plus proche parent cliquable. */
    private fun cliquer(quel: (SemanticsNode) -> Boolean) {
        // `first` throws if no node matches, and `n!!` fails if no ancestor has a click action.
        var n: SemanticsNode? = noeuds().first(quel)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
