/*
 * Drives the whole app under Robolectric through the podcast journey. Setup happens before
 * MainActivity is built: the site replacement is pointed to, onboarding is marked done, the
 * playback service is bound and an account enrolment succeeds, because the app reads these when it
 * starts. Each step then goes through LanceurApp's attendre, cliquer, saisir and noeud helpers,
 * which find Compose semantics nodes by visible text or by "#tag", so renaming a tag or label
 * breaks the matching step. Alongside the screen, the test checks state held by RadiosApp: the
 * followed shows, the feed check time and the shared OPML file. The private signalements helper
 * runs from the catalogue before the add flow starts.
 */
package fr.talraria.aceradios

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import fr.talraria.aceradios.LanceurApp.Companion.attendre
import fr.talraria.aceradios.LanceurApp.Companion.cliquer
import fr.talraria.aceradios.LanceurApp.Companion.noeud
import fr.talraria.aceradios.LanceurApp.Companion.saisir
import fr.talraria.aceradios.coeur.IssueEnrolement
import fr.talraria.aceradios.coeur.RubriqueReglages
import fr.talraria.aceradios.coeur.emissions.CibleProbleme
import fr.talraria.aceradios.coeur.emissions.LibellesProbleme
import fr.talraria.aceradios.coeur.emissions.ProblemeSignale
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Les podcasts par l'app entière, avec le remplaçant du site : catalogue (emissions.php), ajout
 * par l'adresse d'un flux servi sous son nom public, fiche, file, lecteur d'épisode, pubs et instants,
 * export OPML des émissions suivies ; signalements d'une émission du catalogue et d'un de ses épisodes
 * (signalement.php).
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class EmissionsAppTest {
    @Test
    fun uneEmissionAjouteeParSonFluxSEcouteDeLaFileAuLecteur() {
        // Order matters: pointerSite and demarrageFait write preference files first, and with lazy
        // application loading the application is only created by the getApplication call that
        // follows.
        LanceurApp.pointerSite()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        // Binding before the activity is built means the app's bindService to LectureService
        // receives this test's service binder.
        LanceurApp.brancherLecture(app)
        // Enrôlé par compte (le code bute sur le motif vidé d'ApiSite.enrolement) : le compte a le droit de signaler.
        val enrolement = runBlocking { app.site.enrolerCompte("camille", "ondes-claires-2026", "Essai") }
        // The outcome itself is the assertion message, so a failed enrolment shows which result
        // came back.
        assertTrue("$enrolement", enrolement is IssueEnrolement.Reussi)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

        // Rien de suivi : le hub s'ouvre sur le catalogue.
        Navigation.ouvrir(Ecran.EMISSIONS)
        // With nothing followed, the catalogue must show both entries; "2 émissions" only needs to
        // be a substring of some node's text.
        attendre("#decouvrir-matinale-claire", "2 émissions")
        // Réglages › Podcasts : rien à exporter en OPML.
        Navigation.ouvrir(PODCASTS)
        // The disabled flag is checked on the parent of the node holding the label, not on the
        // label node itself.
        assertTrue(SemanticsProperties.Disabled in noeud("Aucune émission suivie à exporter").parent!!.config)
        cliquer("#reglages-retour")
        // The reports start from a catalogue show's card and end with a Back click, so the next
        // step looks for "Ajouter" on the hub again.
        signalements(app)

        // L'émission s'ajoute par l'adresse de son flux.
        cliquer("Ajouter")
        cliquer("#ajout-onglet-2")
        saisir("Adresse du flux", "https://podcasts.ondes-claires.fr/flux/jazz-des-quais.xml")
        cliquer("#ajout-adresse-valider")
        cliquer("#mode-dernier")
        cliquer("#ajout-fermer")
        // single() throws if the add produced zero or several followed shows, so this also checks
        // that exactly one was added.
        val id = app.suivisEmissions.suivis.value.single().id
        // The stored check time is kept so it can be compared after the hub is reopened.
        val verifieLe = app.emissions.copie(id).verifieLe

        // Rouvert, le hub montre l'émission suivie ; sa fiche liste les épisodes du flux. Rouvert
        // dans les cinq minutes, il ne vérifie pas de nouveau les flux.
        cliquer("Retour")
        Navigation.ouvrir(Ecran.EMISSIONS)
        attendre("#mon-emission-$id")
        // Letting 1500 ms of real time pass gives any background check the chance to finish before
        // the timestamp is compared.
        LanceurApp.laisserFiler(1500)
        assertEquals(verifieLe, app.emissions.copie(id).verifieLe)
        cliquer("#emission-menu-$id")
        cliquer("#emission-fiche-$id")
        attendre("#liste-episodes", "#fiche-extraits")
        // Scrolling the lazy list to index 1 composes the rows further down; a row that is not
        // composed has no semantics node to wait for.
        noeud("#liste-episodes").config[SemanticsActions.ScrollToIndex].action!!(1)
        // The first kept episode in the stored copy is the one whose row and title must appear.
        val episode = app.emissions.copie(id).gardes.first()
        attendre("#episode-${episode.id}", episode.titre)

        // Mis en file depuis sa feuille, l'épisode est dans la file du hub et s'écoute par le lecteur.
        cliquer("#episode-${episode.id}")
        cliquer("#episode-file")
        attendre("Retirer de la file")
        cliquer("Retour")
        cliquer("File")
        attendre("#file-${episode.id}")
        cliquer("#file-ecouter")
        // Title and tag are matched inside one node's text, because texte joins text, description
        // and "#tag" with spaces: a title "Épisode 3" with no description gives "Épisode 3
        // #mini-lecteur-titre".
        attendre("${episode.titre} #mini-lecteur-titre", "Pause")
        // En pause, les écrans qui suivent ne courent pas après la fin de l'épisode.
        cliquer("#mini-lecteur-basculer")
        cliquer("#mini-lecteur-titre")
        attendre("#ecran-lecture", episode.titre, "Reprendre")

        // Une pub notée ouvre les sections de pub de l'épisode.
        cliquer("#episode-etait-une-pub")
        cliquer("#episode-pubs")
        // "#pub-section-" is a tag prefix, so any single section node satisfies the wait.
        attendre("#ecran-pubs-episode", "#pub-section-")
        cliquer("Retour")

        // Un instant retenu se retrouve dans « Mes instants ».
        cliquer("#lecture-partager-instant")
        cliquer("#instant-retenir")
        // The share-instant action is opened twice: first to keep the instant, then to reach the
        // list of kept instants.
        cliquer("#lecture-partager-instant")
        cliquer("#instant-mes-instants")
        attendre("#ecran-instants", "#instant-")

        // Une seconde émission suivie depuis « Découvrir » : l'export OPML des réglages partage les
        // deux flux dans abonnements.opml, par le FileProvider de l'app.
        Navigation.ouvrir(Destination.emissionsDecouvrir())
        cliquer("#suivre-matinale-claire")
        Navigation.ouvrir(PODCASTS)
        // The label counts two shows because the catalogue show was followed just before.
        cliquer("Partager mes 2 émission(s)")
        // Robolectric's shadow application records started intents instead of launching them;
        // nextStartedActivity returns the one the share produced.
        val choix = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, choix.action)
        val envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val fichier = envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://fr.talraria.aceradios.fichiers/partage/abonnements.opml", fichier.toString())
        // Reading through the app's content resolver checks that the FileProvider actually serves
        // the URI the chooser received.
        val opml = app.contentResolver.openInputStream(fichier)!!.reader().readText()
        for (id in listOf("jazz-des-quais", "matinale-claire")) {
            // Each expected feed address is built from the show id; passing the OPML text as the
            // message shows the whole document when a check fails.
            assertTrue(opml, "xmlUrl=\"https://podcasts.ondes-claires.fr/flux/$id.xml\"" in opml)
        }
    }

    private companion object {
        /**
         * Settings open on their podcast section when the section id follows RubriqueReglages'
         * parameter prefix in the destination.
         */
        val PODCASTS = Destination(Ecran.REGLAGES, RubriqueReglages.PREFIXE_PARAM + RubriqueReglages.EMISSIONS.id)
    }

    /**
     * La fiche d'une émission du catalogue : un signalement, puis un autre motif qui le remplace ;
     * un de ses épisodes, par le menu de sa ligne ; un épisode que le site n'a pas (ou plus).
     */
    private fun signalements(app: RadiosApp) {
        // Opens the given menu, picks the report entry and the reason, sends, waits for the
        // expected acknowledgement label, then closes the sheet; each click waits cliquer's
        // default 500 ms.
        fun signaler(menu: String, motif: String, retour: String) {
            cliquer(menu)
            cliquer("#signaler-probleme")
            cliquer("#motif-$motif")
            cliquer("#probleme-envoyer")
            attendre(retour)
            cliquer("#probleme-fermer")
        }
        cliquer("#decouvrir-matinale-claire")
        signaler("#menu-probleme", "flux_mort", LibellesProbleme.RECU)
        // A second reason sent for the same show must be acknowledged as a replacement
        // (RECU_REMPLACE), not as a new report (RECU).
        signaler("#menu-probleme", "doublon", LibellesProbleme.RECU_REMPLACE)
        noeud("#liste-episodes").config[SemanticsActions.ScrollToIndex].action!!(1)
        // attendre returns every visible text; the first one holding the menu tag prefix yields an
        // episode id from whatever follows the prefix, so "#episode-menu-abc" gives "abc", since
        // texte puts the tag last.
        val episode = attendre("#episode-menu-").first { "#episode-menu-" in it }.substringAfter("#episode-menu-")
        signaler("#episode-menu-$episode", "coupe", LibellesProbleme.RECU)
        // The unknown episode is reported through app.problemes directly rather than through a
        // screen, and the reply must carry the INCONNU label.
        val inconnu = runBlocking { app.problemes.signaler(ProblemeSignale(CibleProbleme.EPISODE, "matinale-claire", "0123456789abcdef", "coupe")) }
        assertEquals(LibellesProbleme.INCONNU, inconnu.message)
        cliquer("Retour")
    }
}
