package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.AffichageEnCours
import fr.talraria.aceradios.coeur.EtatMinuterie
import fr.talraria.aceradios.coeur.EtatPlaylistProche
import fr.talraria.aceradios.coeur.RaisonAttente
import fr.talraria.aceradios.coeur.emissions.AnnulationPassage
import fr.talraria.aceradios.coeur.emissions.ErreurEpisode
import fr.talraria.aceradios.coeur.emissions.FichierVise
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.VerdictCopie
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * État de lecture partagé, exposé sous forme de flux.
 */
object EtatLecture {
    /**
     * StateFlow keeps only the latest value and skips re-emitting one equal to it, so an identical
     * value set twice is seen once.
     */
    val titre = MutableStateFlow<TitreCourant?>(null)
    val jaquette = MutableStateFlow<JaquetteCourante?>(null)
    val attente = MutableStateFlow<AttenteCourante?>(null)
    /**
     * Unlike its neighbours, this starts non-null, so definirAttente always has a display to
     * update.
     */
    val affichage = MutableStateFlow(AffichageEnCours())
    val erreur = MutableStateFlow<String?>(null)
    /** Émission en cours (cf. [EmissionCourante]). */
    val emission = MutableStateFlow<EmissionCourante?>(null)
    /** Radio et code inconnu diffusé, null sinon. */
    val codeInconnu = MutableStateFlow<Pair<String, String>?>(null)
    /** Radio et code courant. */
    val codeCourant = MutableStateFlow<Pair<String, String>?>(null)
    /** Vrai tant que la lecture avance réellement. */
    val joue = MutableStateFlow(false)
    /** Relais en cours, null sinon. */
    val relais = MutableStateFlow<String?>(null)
    /** Téléchargement en cours, null sinon. */
    val telechargement = MutableStateFlow<String?>(null)
    /** Plage publicitaire de l'épisode en cours. */
    val pubEpisode = MutableStateFlow<PlagePub?>(null)
    /** Publicités identifiées pour l'épisode en cours. */
    val pubsEpisode = MutableStateFlow<PubsDEpisode?>(null)
    /** Résultat condensé de l'analyse de la copie ; null si indisponible. */
    val pubCondensee = MutableStateFlow<PubCondensee?>(null)
    /** Verdict brut de l'analyse de la copie. */
    val copieAnalyse = MutableStateFlow<VerdictCopie?>(null)
    /** Épisode dont une plage publicitaire vient d'être écoutée. */
    val pubEcoutee = MutableStateFlow<Long?>(null)
    /** Épisode dont une publicité vient d'être notée. */
    val pubNotee = MutableStateFlow<Long?>(null)
    /** Demandes de retrait d'une publicité notée, par épisode. */
    val retirerPubNotee = MutableSharedFlow<Long>(extraBufferCapacity = 4)
    /** Fichier visé par la lecture. */
    val fichierVise = MutableStateFlow<FichierVise?>(null)
    /** Compteur de pubs du fichier en lecture. */
    val pubsFichier = MutableStateFlow(0)
    /** Compteur de pubs d'une autre copie. */
    val pubsAutreCopie = MutableStateFlow(0)
    /** Erreur survenue sur l'épisode en lecture. */
    val erreurEpisode = MutableStateFlow<ErreurEpisode?>(null)
    /** Vrai si l'épisode en lecture peut faire l'objet d'un signalement. */
    val reportable = MutableStateFlow(false)
    /** Passage publicitaire annulé, à présenter à l'auditeur. */
    val annulation = MutableStateFlow<AnnulationPassage?>(null)
    /** L'auditeur annule le passage présenté dans [annulation]. */
    val annulerPassage = MutableSharedFlow<AnnulationPassage>(extraBufferCapacity = 1)
    /** Vrai tant que la lecture enchaîne sur le morceau suivant. */
    val suivant = MutableStateFlow(false)
    /** État de la reconnaissance en cours (null = aucune). */
    val reconnaissance = MutableStateFlow<EtatReconnaissance?>(null)
    /** Titres de la playlist en cours. */
    val playlistProche = MutableStateFlow<EtatPlaylistProche?>(null)
    /** URL du flux ; null si inconnue. */
    val flux = MutableStateFlow<String?>(null)
    /** Dernier clic « pub » émis. */
    val dernierePub = MutableStateFlow<Pair<String, Long>?>(null)
    /** Titres externes : stationId -> titre. */
    val titreExterne = MutableSharedFlow<Pair<String, fr.talraria.aceradios.coeur.Titre>>(extraBufferCapacity = 1)
    /** Titres externes écartés. */
    val titreEcarte = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 4)
    /** Demande d'une reconnaissance immédiate. */
    val reconnaitreMaintenant = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Minuterie d'arrêt : null = inactive. */
    val minuterie = MutableStateFlow<EtatMinuterie?>(null)
    /** Commandes de la minuterie (minutes ou constantes ci-dessous). */
    val commandeMinuterie = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    /** L'utilisateur signale la publicité en cours. */
    val signalerPub = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** L'utilisateur dénonce un passage marqué à tort comme publicité. */
    val pasUnePub = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Message à afficher en réponse à un signalement. */
    val messagePub = MutableStateFlow<String?>(null)
    /** L'utilisateur demande à écouter maintenant. */
    val ecouterMaintenant = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Publie l'attente après avoir mis à jour l'affichage selon qu'elle est une publicité. */
    fun definirAttente(a: AttenteCourante?) {
        // Only a non-hooked PUB wait counts as advertising; a null wait always gives false, and
        // a.accroche is read only when a is non-null.
        val pub = a?.raison == RaisonAttente.PUB && !a.accroche
        // update retries the lambda under contention, so it must stay free of side effects; it
        // reads titre.value on each try.
        affichage.update {
            // The key is null when no title is set.
            it.surPub(pub, titre.value?.titre?.cle)
        }
        // Published after the display change, so an attente collector finds affichage already
        // matching it.
        attente.value = a
    }

    /** Vrai si l'émission en cours de cette station est parlée. */
    fun parlee(stationId: String?): Boolean = emission.value?.let { it.stationId == stationId && it.parlee } == true

    /**
     * Volatile because it is read and written from several threads; it is a plain field, not a
     * flow, so readers see changes only when they read it.
     */
    @Volatile var identificationExterne: Long? = null

    // Commandes de la minuterie autres qu'une durée en minutes.
    const val ANNULER = 0
    /**
     * Negative codes and zero cannot clash with a duration, which must therefore be at least one
     * minute.
     */
    const val PLUS = -2
    const val FIN_MORCEAU = -1
    const val FIN_EPISODE = -3
}
