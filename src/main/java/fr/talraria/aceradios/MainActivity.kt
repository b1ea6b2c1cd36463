/*
 * Hosts the Compose interface and turns each incoming intent into navigation or view-model state.
 * On first creation and in onNewIntent, lireEcran consumes the screen extras once, and recevoir
 * filters out intents that were already handled before lireLien dispatches them. lireLien handles
 * three kinds of intent: a share, a "Play from search" request, or an opened link. Its results go
 * into the view model's state, or it starts the stream picker directly. onStart and onStop mirror
 * each other: they flip the app-wide foreground flags and connect or release the remote control.
 */
package fr.talraria.aceradios

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import fr.talraria.aceradios.coeur.ContextePartage
import fr.talraria.aceradios.coeur.LienEnrolement
import fr.talraria.aceradios.coeur.PartageTitre
import fr.talraria.aceradios.coeur.ReceptionPartage
import fr.talraria.aceradios.coeur.RecuPartage
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.emissions.LiensFlux
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.GestesUtilisateur
import fr.talraria.aceradios.liens.LienInstantRecu
import fr.talraria.aceradios.liens.OuvertureFlux
import fr.talraria.aceradios.ui.Application
import fr.talraria.aceradios.ui.EcranDemande
import fr.talraria.aceradios.ui.FenetreAvertissementSeparation
import fr.talraria.aceradios.ui.HoteInformations
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Telecommande
import fr.talraria.aceradios.ui.ThemeRadios
import fr.talraria.aceradios.ui.nettoyerChoixAppli
import java.time.Instant

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and keeps
     * any pending share, link or search value.
     */
    private val modele: RadiosViewModel by viewModels()

    /**
     * Created in onCreate before setContent passes it to Application, and before onStart calls
     * connecter on it.
     */
    private lateinit var telecommande: Telecommande

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Affichage bord à bord.
        enableEdgeToEdge()

        telecommande = Telecommande(this)

        nettoyerChoixAppli(this)

        // Les extras d'écran ne sont lus qu'au premier lancement, pas lors d'une recréation.
        if (savedInstanceState == null) lireEcran(intent)

        // The recreated flag lets ReceptionPartage ignore a share intent that is handed back again
        // when the activity is rebuilt.
        recevoir(intent, recreee = savedInstanceState != null)

        setContent {
            ThemeRadios {
                Application(modele, telecommande)
                HoteInformations(modele)
                FenetreAvertissementSeparation()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        radios.miseAJour.reprendre(this)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key interaction is recorded as a user gesture.
        GestesUtilisateur.noter()
    }

    override fun onStart() {
        super.onStart()
        // Coming to the foreground also counts as a gesture, even without a touch.
        GestesUtilisateur.noter()
        radios.collecte.premierPlan = true
        radios.synchro.premierPlan(true)
        // The preload setting is read from sobriete and applies only when entering the foreground;
        // onStop always passes false.
        val prechargement = radios.sobriete.prechargement
        radios.auPremierPlan = true
        radios.morceaux.premierPlan(radios.portee, prechargement)
        telecommande.connecter()
    }

    override fun onStop() {
        radios.collecte.premierPlan = false
        radios.synchro.premierPlan(false)
        radios.auPremierPlan = false
        radios.morceaux.premierPlan(radios.portee, false)
        // Pairs with connecter in onStart, so the remote is held only while the activity is
        // visible.
        telecommande.liberer()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        lireEcran(intent)
        recevoir(intent, recreee = false)
        // Stored after processing, so getIntent returns the newest intent, which recevoir has
        // already marked with EXTRA_TRAITE.
        setIntent(intent)
    }

    /**
     * Réception d'un partage, sauf si [ReceptionPartage] demande de l'ignorer (activité recréée,
     * lancement depuis l'historique ou intent déjà traité). L'intent traité est marqué.
     */
    private fun recevoir(i: Intent?, recreee: Boolean) {
        if (i == null) return
        // Set when the task is reopened from recents, where Android delivers the original share
        // intent again.
        val protege = (i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        val dejaTraite = i.getBooleanExtra(EXTRA_TRAITE, false)
        if (ReceptionPartage.suite(recreee, protege, dejaTraite) == ReceptionPartage.Suite.IGNORER) return
        // The intent is marked before it is read, so any later pass over the same Intent object
        // finds the marker set.
        i.putExtra(EXTRA_TRAITE, true)
        lireLien(i)
    }

    /**
     * Ouvre l'écran demandé par les extras d'intent — une seule fois : les extras sont effacés
     * après lecture.
     */
    private fun lireEcran(intent: Intent?) {
        if (intent == null) return
        val demande = EcranDemande.demande(
            intent.getStringExtra(EXTRA_ECRAN),
            intent.getStringExtra(EXTRA_FICHE_EMISSION),
        )
        // The extras are removed even when no screen request was recognised, so a stale or invalid
        // value is never read twice.
        intent.removeExtra(EXTRA_ECRAN)
        intent.removeExtra(EXTRA_FICHE_EMISSION)
        if (demande != null) Navigation.envoyer(demande)
    }

    /**
     * Gathers texts and URIs from every place a sender may use: the single and list forms of
     * EXTRA_TEXT, each clip item, and EXTRA_STREAM.
     */
    private fun recuPartage(i: Intent): RecuPartage {
        val textes = mutableListOf<String>()
        val uris = mutableListOf<String>()
        i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { textes += it.toString() }
        // Wrapped so that a failure reading the list form yields null instead of aborting the
        // whole share.
        runCatching {
            @Suppress("DEPRECATION")
            i.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)
        }.getOrNull()?.forEach { textes += it.toString() }
        i.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) {
                val item = clip.getItemAt(i)
                item.text?.let { textes += it.toString() }
                item.uri?.let { uris += it.toString() }
            }
        }
        @Suppress("DEPRECATION")
        i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uris += it.toString() }

        // MIME types come from the intent type and from the clip description, with duplicates
        // removed.
        val mimes = buildList {
            i.type?.let { add(it) }
            i.clipData?.description?.let { description ->
                for (i in 0 until description.mimeTypeCount) add(description.getMimeType(i))
            }
        }.distinct()
        // Texts are deduplicated before each is cut to 4000 characters. URIs are kept only if they
        // start with "http", which also admits https, and at most 10 are kept. For example, two
        // identical links count once. The extra key names are sorted without the handling marker.
        return RecuPartage(
            textes = textes.distinct().map { it.take(4_000) },
            sujet = i.getStringExtra(Intent.EXTRA_SUBJECT),
            titreExtra = i.getStringExtra(Intent.EXTRA_TITLE),
            uris = uris.distinct().filter { it.startsWith("http") }.take(10),
            types = mimes,
            extras = i.extras?.keySet()?.filterNot { it == EXTRA_TRAITE }?.sorted().orEmpty(),
        )
    }

    /**
     * Lit l'intent reçu : partage système (lien de flux ou titre à découvrir), recherche vocale
     * « Play from search », ou lien ouvert (lien instantané ou lien d'enrôlement).
     */
    private fun lireLien(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND || intent?.action == Intent.ACTION_SEND_MULTIPLE) {
            val partage = recuPartage(intent)
            // A recognised stream link wins over any title analysis, and the share is not written
            // to the journal.
            LiensFlux.depuisPartageDe(partage.textes, partage.uris)?.let { lien ->
                // Lien de flux reconnu : ouverture du sélecteur de flux.
                OuvertureFlux.lancer(this, lien)
                return
            }
            // Liked tracks and the title currently playing form the context that PartageTitre uses
            // to recognise the shared title.
            val lastFmActif = radios.aimes.liste.value.map { Titre(it.artiste, it.titre) }
            val contexte = ContextePartage(EtatLecture.titre.value?.titre, lastFmActif)
            val analyse = PartageTitre.analyser(partage, contexte)
            // Checked after the analysis but before journaling, so an empty share is never logged.
            if (ReceptionPartage.vide(partage, imageLisible = false)) {
                Toast.makeText(
                    this,
                    "Partage reçu sans texte : rien à ajouter.",
                    Toast.LENGTH_SHORT,
                ).show()
                return
            }
            // Partage non reconnu ou peu sûr : noté au journal des partages.
            if (!analyse.reconnu || analyse.faible) {
                // The timestamp is an ISO-8601 UTC string from Instant.toString.
                radios.partages.noter(PartageTitre.journal(partage, Instant.now().toString()))
            }
            when {
                // Aucun titre reconnu mais une vidéo YouTube partagée.
                !analyse.reconnu && analyse.videoYouTube != null && !analyse.capture ->
                    modele.lienPartage.value = analyse.videoYouTube
                ReceptionPartage.boiteAffichable(analyse) ->
                    modele.titrePartage.value = analyse
                else -> Toast.makeText(
                    this,
                    "Partage reçu sans texte : rien à ajouter.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return
        }

        // Action « Play from search » : transmise comme recherche vocale.
        if (intent?.action == android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) {
            // A missing query becomes an empty string, so the request is still sent.
            modele.rechercheVocale.value = intent.getStringExtra(android.app.SearchManager.QUERY).orEmpty()
            return
        }

        // Lien ouvert : lien instantané, sinon lien d'enrôlement portant un code.
        val lien = intent?.data
        if (lien != null) {
            // An instant link takes priority; the enrolment code is tried only when the URI is not
            // an instant link.
            val instantane = LienInstantRecu.lire(lien)
            if (instantane != null) {
                modele.instantRecu.value = instantane
                return
            }
            // If the URI is neither an instant link nor an enrolment link, nothing happens.
            LienEnrolement.lire(lien.toString())?.let { modele.recevoirCode(it.code) }
        }
    }

    companion object {
        const val ECRAN_LECTURE = "lecture"
        const val EXTRA_ECRAN = "fr.talraria.aceradios.ECRAN"
        const val EXTRA_FICHE_EMISSION = "fr.talraria.aceradios.FICHE_EMISSION"
        // Marqueur « intent déjà reçu », porté par l'intent lui-même.
        const val EXTRA_TRAITE = "fr.talraria.aceradios.TRAITE"
    }
}
