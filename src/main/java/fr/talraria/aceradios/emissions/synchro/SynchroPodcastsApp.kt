package fr.talraria.aceradios.emissions.synchro

import android.content.Context
import android.util.Log
import fr.talraria.aceradios.coeur.emissions.synchro.EtatPodcasts
import fr.talraria.aceradios.coeur.emissions.synchro.PodcastsSynchro
import fr.talraria.aceradios.emissions.DepotFileEcoute
import fr.talraria.aceradios.emissions.DepotSuivis
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/****************************************************************************************
 *                                                                                      *
 *               Câblage Android de la synchronisation des podcasts                      *
 *                                                                                      *
 ****************************************************************************************/

/**
 * Branche [PodcastsSynchro] sur l'application : le dépôt de podcasts, les suivis
 * ([DepotSuivis]) et la file d'écoute ([DepotFileEcoute]).
 *
 * Chaque changement des suivis ou de la file passe par [surChangement] : un signal
 * immédiat au plus une fois par [SIGNAL_MIN_MS] si la synchro le demande, puis un
 * arrêt différé de [ARRET_APRES_MS], relancé à chaque nouveau changement.
 *
 * L'état de synchro est relu au démarrage et réécrit ([ecrire]) dans `podcasts-synchro.json`.
 */
class SynchroPodcastsApp(
  context: Context,
  private val suivis: DepotSuivis,
  private val file: DepotFileEcoute,
  depot: DepotPodcastsApp,
  private val portee: CoroutineScope,
  /** Libellé de l'appareil courant. */
  nomAppareil: () -> String?,
) {
  /** Fichier local où l'état de synchro est persisté. */
  private val fichier = File(context.filesDir, "podcasts-synchro.json")

  val synchro: PodcastsSynchro

  /** Indique si la synchro distante est possible ; remplaçable par l'Application. */
  @Volatile var possible: () -> Boolean = { false }

  /** Déclenche l'envoi de la synchro ; fourni par l'Application. */
  @Volatile var signaler: () -> Unit = {}

  @Volatile
  private var dernierSignal = 0L

  private var arret: Job? = null

  /** État exposé à l'UI, mis à jour par [rafraichir]. */
  private val _ui = MutableStateFlow(EtatUiPodcasts())
  val ui: StateFlow<EtatUiPodcasts> = _ui.asStateFlow()

  init {
    // A missing or unreadable file gives null to EtatPodcasts.lire.
    val coffre = runCatching { fichier.readText() }.getOrNull()
    val etat = EtatPodcasts.lire(coffre)
    synchro = PodcastsSynchro(
      depot, etat,
      ::ecrire,
      appareil = { nomAppareil() ?: "" },
      possible = { possible() },
      signaler = { signaler() },
      surErreur = { e -> Log.w("SynchroPodcasts", "élément reçu non appliqué : ${e.message}") },
    )
  }

  /** Persiste l'état en passant par un fichier temporaire renommé ensuite. */
  private fun ecrire(texte: String) {
    // The state is written to a temporary file first, so an interrupted write leaves the previous
    // file untouched.
    val tmp = File(fichier.parentFile, fichier.name + ".tmp")
    tmp.writeText(texte)
    tmp.renameTo(fichier)
  }

  /**
   * Au lancement : traite un changement si la synchro est autorisée, sinon rafraîchit
   * l'état ; puis réagit aux changements ultérieurs des suivis et de la file.
   */
  fun demarrer() {
    portee.launch(Dispatchers.IO) {
      if (synchro.autorise()) surChangement() else rafraichir()
    }
    portee.launch(Dispatchers.IO) {
      // drop(1) skips the first emission of each flow, so only later changes trigger a sync. The
      // startup case is handled by the launch above.
      merge(suivis.suivis.drop(1), file.file.drop(1)).collect {
        surChangement()
      }
    }
  }

  /**
   * Chaque changement annule l'arrêt en attente et en programme un nouveau après
   * [ARRET_APRES_MS] ; l'arrêt n'a donc lieu qu'une fois les changements calmés.
   */
  private fun surChangement() {
    // When the sync is not allowed, nothing is signalled or scheduled, and any stop already
    // pending still runs.
    if (!synchro.autorise()) return
    val maintenant = System.currentTimeMillis()
    // Signal immédiat si la synchro le demande, limité à un par SIGNAL_MIN_MS.
    if (synchro.observerEtDire() && (maintenant - dernierSignal) >= SIGNAL_MIN_MS) {
      dernierSignal = maintenant
      signaler()
    }
    // This cancel-and-relaunch is a debounce. With changes at 0 s and 10 s, the stop runs once, at
    // 25 s.
    arret?.cancel()
    arret = portee.launch(Dispatchers.IO) {
      delay(ARRET_APRES_MS)
      if (synchro.arret()) signaler()
      rafraichir()
    }
  }

  /** Arrêt immédiat : signale si la synchro le demande, puis rafraîchit l'état. */
  fun arreter() {
    portee.launch(Dispatchers.IO) {
      if (synchro.arret()) signaler()
      rafraichir()
    }
  }

  /** Synchronise tout de suite, à la demande de l'utilisateur : signale l'envoi si la synchro est
   *  autorisée, puis rafraîchit l'état. */
  suspend fun synchroniser() = withContext(Dispatchers.IO) {
    if (synchro.autorise()) {
      synchro.observerEtDire()
      signaler()
    }
    rafraichir()
  }

  /** Recalcule l'état exposé à l'UI. */
  fun rafraichir() {
    val e = synchro.etatPublic()
    _ui.value = EtatUiPodcasts(
      demande = e.demande, accepteAilleurs = e.accepteAilleurs, consentement = e.consentement,
      possible = e.possible, questions = synchro.questions(),
      reprise = synchro.repriseAilleurs(), `public` = e,
    )
  }

  /** Enregistre le choix de l'utilisateur ; s'il accepte, traite aussitôt un changement. */
  fun repondre(oui: Boolean) {
    // regler runs on the calling thread before the launch, so surChangement already sees the new
    // authorisation.
    synchro.regler(oui)
    portee.launch(Dispatchers.IO) {
      if (oui) surChangement()
      rafraichir()
    }
  }

  /** Répond à la question de reprise identifiée par [cle]. */
  fun repondreQuestion(cle: String, prendre: Boolean) {
    portee.launch(Dispatchers.IO) {
      synchro.repondre(cle, prendre)
      rafraichir()
    }
  }

  /** Efface toutes les données de synchro puis rafraîchit l'état. */
  fun effacer() {
    synchro.effacerTout()
    rafraichir()
  }

  fun alOuverture() {
    synchro.alOuverture()
  }

  fun enregistrer() {
    synchro.enregistrer()
  }

  companion object {
    /** Délai sans nouveau changement avant l'arrêt de synchro. */
    const val ARRET_APRES_MS = 15_000L
    /** Intervalle minimal entre deux signaux immédiats. */
    const val SIGNAL_MIN_MS = 60_000L
  }
}
