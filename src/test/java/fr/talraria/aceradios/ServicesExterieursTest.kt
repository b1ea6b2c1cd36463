/*
 * Runs one long test against outside services that the code names by host: a station's programme
 * schedule, a reminder, MusicBrainz credits, cover art from the Cover Art Archive and a station's
 * official history. The device is enrolled and the economy mode turned off before the activity
 * exists, so enrichment starts with the first foreground. Each section waits by letting time pass
 * in a loop bounded by a count or the wall clock. depart, taken at startup, sets when the history
 * can first be read. The reminder branch depends on the current hour in Paris.
 */
package fr.talraria.aceradios

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import fr.talraria.aceradios.LanceurApp.Companion.attendre
import fr.talraria.aceradios.LanceurApp.Companion.cliquer
import fr.talraria.aceradios.LanceurApp.Companion.noeud
import fr.talraria.aceradios.LanceurApp.Companion.noeuds
import fr.talraria.aceradios.LanceurApp.Companion.texte
import fr.talraria.aceradios.coeur.CacheJaquettes
import fr.talraria.aceradios.coeur.IssueEnrolement
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import java.io.File
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/**
 * Les pages et services extérieurs que le code nomme par leur hôte, servis par leurs remplaçants
 * (stubs/) : la grille des programmes d'Onde Publique (www.radiofrance.fr), les crédits MusicBrainz
 * de la fiche d'un titre, que l'app enrichit une fois l'appareil enrôlé (un crédit « A feat. B »
 * compris), l'historique officiel d'Ondes du Midi (www.rfm.fr) et la pochette du Cover Art Archive
 * d'un titre joué.
 */
@RunWith(LanceurApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ServicesExterieursTest {
    @Test
    fun grilleHistoriqueOfficielEtCredits() {
        LanceurApp.pointerSite()
        // The start time is taken right after the site is pointed to and is used later to wait 36
        // s from it.
        val depart = System.currentTimeMillis()
        LanceurApp.demarrageFait()
        val app = RuntimeEnvironment.getApplication() as RadiosApp
        LanceurApp.brancherLecture(app)
        // Enrôlé par compte (le code bute sur le motif vidé d'ApiSite.enrolement) et hors mode économe,
        // avant le premier plan : l'activité lance alors le rattrapage des morceaux que le site donne
        // à enrichir.
        app.sobriete.changerEconome(false)
        // runBlocking is needed because account enrolment suspends; the failure message shows the
        // result.
        val enrolement = runBlocking { app.site.enrolerCompte("camille", "ondes-claires-2026", "Essai") }
        assertTrue("$enrolement", enrolement is IssueEnrolement.Reussi)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()

        // La fiche d'Onde Publique lit sa grille ; l'onglet « Grille du jour » la montre.
        cliquer("Fiche de Onde Publique", 2000)
        cliquer("Grille du jour")
        val grille = attendre("Grille de Onde Publique lue le")
        // The schedule passes if any text contains one of the expected programme names.
        assertTrue("$grille", grille.any { t -> GRILLE.any { it in t } })
        // Les onglets au-dessus de la grille : son titre, ses boutons, puis ses émissions.
        val (onglet, titre) = noeuds().filter { texte(it) == "Grille du jour" }
        LanceurApp.empiles(onglet, titre, noeud("Lire sur le site"), noeuds().last { t -> GRILLE.any { it in texte(t) } })
        // Un appui long sur une émission à venir pose son rappel (notifications permises) ; passé le
        // début de la dernière du jour (23 h à Paris, stubs/donnees/stations.json), aucune n'est à venir.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Before 23:00 in Paris a later programme remains, so the reminder path is tested;
        // otherwise the count of upcoming programmes must be zero.
        if (LocalTime.now(ZoneId.of("Europe/Paris")).hour < 23) {
            cliquer("À venir")
            // The walk goes up from the programme node to the first parent with a long-click
            // action, which is then invoked.
            generateSequence(noeud("#emission-")) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnLongClick)?.action }()
            LanceurApp.laisserFiler(500)
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Rappel posé : "))
        } else attendre("À venir (0)")

        // Le premier morceau enrichi (MusicBrainz remplaçant) : sa fiche montre ses crédits.
        fun enrichi() = app.morceaux.entrees.value.values.firstOrNull { it.infos != null }
        // This polls for up to 60 × 1 s for a track with enrichment data.
        repeat(60) { if (enrichi() == null) LanceurApp.laisserFiler(1000) }
        val morceau = enrichi()!!
        Navigation.ouvrir(Destination.ficheTitre(morceau.artiste, morceau.titre))
        cliquer("#onglet-credits")
        attendre("ISRC : ${morceau.infos!!.isrc}", morceau.titre)

        // Cap Tempo joue : « Néons », que le MusicBrainz remplaçant connaît, a sa pochette du Cover Art
        // Archive à l'écran de lecture et dans le cache des jaquettes ; un titre qu'il ne connaît pas garde le logo.
        LanceurApp.ecouter(app, "cap-tempo")
        Navigation.ouvrir(Ecran.LECTURE)
        // vus holds true for "Néons" and false for any other title, so the loop ends once both
        // kinds have been checked or after 120 s.
        val vus = mutableSetOf<Boolean>()
        val fin = System.currentTimeMillis() + 120_000
        while (vus.size < 2 && System.currentTimeMillis() < fin) {
            val titre = EtatLecture.titre.value?.titre
            // Artwork counts only if its key matches the current title's, which ignores artwork
            // left over from the previous title.
            val jaquette = EtatLecture.jaquette.value?.takeIf { it.cle == titre?.cle }?.jaquette
            // add returns false for a kind already seen, so each kind is asserted only once.
            if (titre == null || jaquette == null || !vus.add(titre.titre == "Néons")) {
                LanceurApp.laisserFiler(500)
                continue
            }
            // The cache file is read from filesDir at the current time in seconds, and an entry
            // must exist for the title.
            val cache = CacheJaquettes.charger(File(app.filesDir, "jaquettes.json").readText())
                .lire(titre.artiste, titre.titre, System.currentTimeMillis() / 1000)!!
            attendre("#ecran-lecture", titre.titre)
            if (titre.titre == "Néons") {
                assertTrue("$jaquette", jaquette.url!!.startsWith("https://coverartarchive.org/release-group/"))
                assertEquals(jaquette.url, cache.url)
                attendre("Jaquette")
            } else {
                // Le logo de la station (Cap Tempo n'en a pas : la case garde ses initiales).
                assertEquals(app.catalogue.catalogue!!.station("cap-tempo")!!.logo, jaquette.url)
                // A title without artwork has no URL cached, even though the station logo is what
                // is displayed.
                assertNull(cache.url)
                assertTrue(noeuds().none { texte(it) == "Jaquette" })
            }
        }
        // Reaching 2 shows that both kinds were seen within the 120 s.
        assertEquals(2, vus.size)

        // Les titres précédents d'Ondes du Midi : son historique officiel, lu sur le remplaçant, une
        // fois passé le premier de ses morceaux (35 s) depuis le démarrage du remplaçant.
        while (System.currentTimeMillis() < depart + 36_000) LanceurApp.laisserFiler(500)
        Navigation.ouvrir(Destination.titresPrecedents("lag-rfm-123"))
        val precedents = attendre("Playlist (RFM) lue à")
        assertTrue("$precedents", precedents.any { t -> listOf("Noé Balland · station", "Clara Vidal · station").any { it in t } })

        // « Kéli feat. DJ Sillon », que joue Rencontres : MusicBrainz le crédite à « Kéli & DJ Sillon »,
        // que trouve la recherche par le premier crédité et son invité.
        repeat(90) { if (app.morceaux.infos("Kéli feat. DJ Sillon", "Nuit blanche") == null) LanceurApp.laisserFiler(1000) }
        Navigation.ouvrir(Destination.ficheTitre("Kéli feat. DJ Sillon", "Nuit blanche"))
        cliquer("#onglet-credits")
        attendre("ISRC : FRZ242400009")
    }

    private companion object {
        /**
         * These names are matched as substrings of the schedule texts.
         */
        val GRILLE = listOf("Nuit publique", "La Matinale des vallées", "Chœurs d'ici", "Le Midi en chansons", "Après-midi classique", "Le Journal du soir", "Nocturnes")
    }
}
