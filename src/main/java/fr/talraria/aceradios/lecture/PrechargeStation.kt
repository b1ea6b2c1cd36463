package fr.talraria.aceradios.lecture

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.ActionPrechargement
import fr.talraria.aceradios.coeur.Bascule
import fr.talraria.aceradios.coeur.EtatPrechargement
import fr.talraria.aceradios.coeur.Jaquette
import fr.talraria.aceradios.coeur.PermissionPrechargement
import fr.talraria.aceradios.coeur.PolitiquePrechargement
import fr.talraria.aceradios.coeur.Prechargement
import fr.talraria.aceradios.coeur.PubIcy
import fr.talraria.aceradios.coeur.SourceJaquette
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.TitrePrecharge
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Préchargement de la station suivante : un second lecteur, muet, connecté au flux de
 * la station suivante calculée ; les octets qu'il reçoit du réseau sont comptés.
 */
class PrechargeStation(
    private val svc: LectureService,
) {
    private val ecran = SurveillanceEcran(svc as Context, this::surEcran)
    private val octets = AtomicLong(0)
    private var lecteur: ExoPlayer? = null
    private var preparation: Job? = null
    private var connecteA = 0L
    private var connecteMurMs = 0L
    private var item: MediaItem? = null
    /** Titre préchargé de la station précalculée — à produire seulement s'il concerne
     *  encore la station suivante au moment de basculer. */
    @Volatile
    var titrePrecharge: TitrePrecharge? = null
        private set
    private var tacheTitre: Job? = null
    /** Publicité vue pendant que le second lecteur reçoit le flux : à lecture, ces
     *  secondes comptent déjà dans son amorce. */
    private var pubVue: Pair<Long, Long?>? = null
    /** Instant où le lecteur préchargé a été mis en pause pour économiser le réseau
     *  (voir [Prechargement.suspendre]). */
    private var suspenduDepuis: Long? = null
    /** Instant de connexion du lecteur préchargé, pris en compte pour sa mise en pause. */
    private var joueDepuis = 0L
    /** Passe à vrai quand le lecteur préchargé devient le lecteur écouté ; un par lecteur préchargé. */
    @Volatile
    private var ecoute = AtomicBoolean(false)
    /** Boucle de vérification périodique. */
    private var boucle: Job? = null
    /** Vérification différée après l'allumage de l'écran. */
    private var apresAllumage: Job? = null
    private var station: Station? = null
    /** Hystérésis : station courante suivie et instant (elapsedRealtime) depuis lequel
     *  elle l'est. */
    private var stableDe: String? = null
    private var stableDepuis: Long? = null
    /**
     * Null while preparation is still running, because lecteur is assigned only at the end of it.
     */
    val stationPrechargee get() = station?.id?.takeIf { lecteur != null }

    private fun maintenant() = SystemClock.elapsedRealtime()

    /** Démarre la surveillance d'écran et la boucle de décision : une vérification
     *  chaque seconde quand la veille rapide s'applique, sinon toutes les dix secondes. */
    fun demarrer() {
        ecran.demarrer()
        boucle?.cancel()
        boucle = svc.scope.launch {
            // The first delay follows the same rule as the loop: 1 s when the fast watch applies,
            // otherwise 10 s.
            delay(if (PolitiquePrechargement.veilleRapide(ecran.contexte(androidAuto()), maintenant(), lecteur != null)) 1_000 else 10_000)
            while (true) {
                // runCatching keeps one failing check from ending the loop.
                runCatching { verifier() }
                delay(if (PolitiquePrechargement.veilleRapide(ecran.contexte(androidAuto()), maintenant(), lecteur != null)) 1_000 else 10_000)
            }
        }
    }

    /** Écran éteint : vérification immédiate. Écran allumé : vérification après 2,1 s. */
    private fun surEcran(allume: Boolean) {
        apresAllumage?.cancel()
        // Screen off: the check runs right away. Screen on: the check waits 2.1 s, and a newer
        // screen event cancels the pending one.
        if (!allume) { runCatching { verifier() }; return }
        apresAllumage = svc.scope.launch {
            delay(2_100)
            runCatching { verifier() }
        }
    }

    /**
     * False when there is no session. True when any connected controller belongs to one of these
     * packages.
     */
    private fun androidAuto() = svc.session?.connectedControllers
        ?.any { it.packageName in PAQUETS_ANDROID_AUTO } == true

    /** Vrai si le réseau actif n'est pas facturé ; faux en cas d'erreur. */
    private fun reseauNonFacture() = runCatching {
        val cm = svc.getSystemService(ConnectivityManager::class.java)!!
        // Counts as not metered if either the active network is unmetered or it has NOT_METERED.
        // Any exception gives false.
        !cm.isActiveNetworkMetered ||
            cm.getNetworkCapabilities(cm.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    }.getOrDefault(false)

    /** Publie l'état « en attente » avec sa raison. */
    private fun attente(raison: String) {
        JournalPrechargement.etat(EtatPrechargement.EnAttente(raison))
    }

    /** Demande une vérification après une courte attente (400 ms). */
    fun declencher() {
        svc.scope.launch {
            delay(400)
            runCatching { verifier() }
        }
    }

    /** Décide, selon la station écoutée, le réglage et le réseau, s'il faut préparer,
     *  garder ou libérer le lecteur préchargé. */
    private fun verifier() {
        val player = svc.player
        // Stability is reset so the station must stay unchanged again for the full hysteresis time
        // before preloading.
        val stationCourante = svc.stationCourante ?: run { stableDepuis = null; stableDe = null; liberer(); attente(if (!player.playWhenReady) "lecture arrêtée" else "aucune station écoutée"); return }
        if (!player.playWhenReady || player.currentMediaItem?.mediaId != stationCourante.id) {
            stableDepuis = null; stableDe = null; liberer(); attente(if (!player.playWhenReady) "lecture arrêtée" else "aucune station écoutée"); return
        }
        // A change of station restarts the stability timer that peutPrecharger uses for
        // hysteresis.
        if (stableDe != stationCourante.id) { stableDepuis = maintenant(); stableDe = stationCourante.id }

        val prechargement = svc.radios.reglages.prechargement.value
        val reseauNonFacture = reseauNonFacture()

        // Permission selon le contexte d'écran, le réglage et le réseau.
        val autorisation = PolitiquePrechargement.permission(
            ecran.contexte(androidAuto()), maintenant(), prechargement, reseauNonFacture,
        )
        if (autorisation is PermissionPrechargement.Refuse) {
            // Logged only when something was preloaded, so repeated refusals do not flood the log.
            if (lecteur != null || station != null) {
                JournalPrechargement.noter("préchargement arrêté : ${autorisation.raison}")
            }
            liberer()
            attente(autorisation.raison)
            return
        }
        // Differe keeps any existing player, unlike Refuse, which releases it.
        if (autorisation is PermissionPrechargement.Differe) {
            attente(autorisation.raison)
            return
        }

        val lecteurPrecharge = lecteur
        // Suspended once only, with the guard on suspenduDepuis. The player is paused rather than
        // released, so its buffer and connection are kept.
        if (lecteurPrecharge != null && suspenduDepuis == null &&
            Prechargement.suspendre(reseauNonFacture, joueDepuis, maintenant())
        ) {
            lecteurPrecharge.playWhenReady = false
            suspenduDepuis = maintenant()
            journalConsommation(maintenant() - connecteA)
        }

        // Publie l'état du lecteur préchargé.
        lecteurPrecharge?.let {
            JournalPrechargement.etat(
                when {
                    // lecteur and station are set and cleared together on the paths shown, so
                    // station is non-null whenever lecteur is.
                    suspenduDepuis != null -> EtatPrechargement.EnPause(station!!.id)
                    it.playbackState == Player.STATE_READY -> EtatPrechargement.Pret(station!!.id)
                    else -> EtatPrechargement.Connexion(station!!.id)
                },
            )
        }

        if (!Prechargement.peutPrecharger(stableDepuis, maintenant(), prechargement, reseauNonFacture, player.isPlaying)) {
            // Waiting is reported only with no player, so that a Pret or Connexion state published
            // above is not overwritten.
            if (lecteur == null) attente("station demandée à l'instant, son pas encore entendu")
            return
        }
        val cibleSuivante = svc.cibleSuivante()

        when (
            PolitiquePrechargement.action(
                autorisation,
                station?.id,
                cibleSuivante?.id,
                stationCourante.id,
            )
        ) {
            ActionPrechargement.GARDER, ActionPrechargement.ATTENDRE -> Unit
            ActionPrechargement.LIBERER -> {
                liberer()
                attente(cibleSuivante?.let { "la station suivante est la station écoutée" } ?: "pas de station suivante")
            }
            ActionPrechargement.PREPARER -> {
                JournalPrechargement.noter("station suivante calculée : ${cibleSuivante!!.id} (écoutée : ${stationCourante.id}, Wi-Fi ou non facturé : $reseauNonFacture)")
                preparer(cibleSuivante)
            }
        }
    }

    /** Connecte, de façon asynchrone, un second lecteur muet au flux de la cible : la
     *  résolution d'adresse touche le réseau. */
    private fun preparer(cible: Station) {
        // Any previous player and title task are dropped before the new target is set.
        liberer()
        station = cible
        preparation = svc.scope.launch {
            val item = try {
                svc.resoudre(MediaItem.Builder().setMediaId(cible.id).build(), true)
            } catch (e: IOException) {
                // Cleared only if station still names this target, because a newer preparer() call
                // may already have replaced it.
                if (station?.id == cible.id) station = null
                JournalPrechargement.noter("adresse introuvable : ${cible.id}")
                return@launch
            }
            // La cible a pu changer pendant la résolution : on n'installe alors pas
            // de lecteur.
            if (station?.id != cible.id) return@launch
            octets.set(0)
            val entendu = AtomicBoolean(false)
            ecoute = entendu
            val player = svc.nouveauLecteur(true, { entendu.get() }, Compteur(octets))
            pubVue = null
            // Erreurs et marqueurs de publicité ICY du lecteur préchargé.
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    JournalPrechargement.noter("erreur du lecteur préchargé (${cible.id}) : ${error.errorCodeName}")
                    // Only the player still held here is repaired or released. An error arriving
                    // late from an older player must not tear down a newer one.
                    if (Prechargement.surErreur(error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) == Bascule.BORD_DU_DIRECT &&
                        lecteur === player
                    ) { player.seekToDefaultPosition(); player.prepare(); return }
                    if (lecteur === player) liberer()
                }

                override fun onMetadata(metadata: Metadata) {
                    for (i in 0 until metadata.length()) {
                        // Metadata entries that are not ICY are skipped.
                        val icy = metadata[i] as? IcyInfo ?: continue
                        val brut = String(icy.rawMetadata, Charsets.UTF_8)
                        if (PubIcy.estPub(icy.title, brut))
                            // Wall-clock time, like connecteMurMs, because finAccroche compares
                            // both against System.currentTimeMillis().
                            pubVue = System.currentTimeMillis() to PubIcy.dureeMs(brut)
                    }
                }
            })
            // Muted, so the preloaded stream is received but not heard.
            player.volume = 0f
            player.playWhenReady = true
            player.setMediaItem(item)
            player.prepare()
            // Assigned after prepare(). Until then basculer() sees station set with lecteur null
            // and waits on this job.
            lecteur = player
            this@PrechargeStation.item = item
            connecteA = maintenant()
            // Wall clock here, whereas connecteA uses elapsedRealtime. The hook and ad timings are
            // computed in wall-clock time.
            connecteMurMs = System.currentTimeMillis()
            joueDepuis = maintenant()
            suspenduDepuis = null
            // Titre et images de la cible, dans leur propre tâche.
            prechargerTitre(cible)
        }
    }

    /** Précharge le logo de [cible], puis, chaque minute tant qu'elle reste préchargée,
     *  son titre, sa jaquette et l'image de celle-ci. */
    private fun prechargerTitre(cible: Station) {
        tacheTitre?.cancel()
        titrePrecharge = null
        // The logo is prefetched once, before the loop. A failure there does not prevent title
        // fetching.
        tacheTitre = svc.scope.launch { runCatching { ImagesLecture.precharger(svc, cible.logo) }
            while (estPrecharge(cible)) {
                val avant = maintenant()
                // The target can be released during any of these suspending calls, so estPrecharge
                // is checked again before each step and before publishing. This keeps a stale
                // title from being stored.
                runCatching { svc.titreSansEcouter(cible) }.getOrNull()?.let { (titre, generaliste) ->
                    if (estPrecharge(cible)) run {
                        val jaquette = runCatching { svc.suivi.resoudreJaquette(cible, titre) { estPrecharge(cible) } }.getOrNull()
                            ?: Jaquette(cible.logo, SourceJaquette.LOGO)
                        runCatching { ImagesLecture.precharger(svc, jaquette.url) }
                        if (estPrecharge(cible)) titrePrecharge = TitrePrecharge(cible.id, titre, jaquette, generaliste, maintenant())
                    } }
                // The wait starts after the attempt ends, so the gap between fetches is 60 s plus
                // the fetch time.
                delay(60_000)
            }
        }
    }

    /** Vrai tant que [cible] est la station préchargée et que son lecteur existe. */
    private fun estPrecharge(cible: Station) = station?.id == cible.id && lecteur != null

    /**
     * Bascule vers la cible. Préchargée → on reprend le second lecteur. Sinon, ce qui
     * était préparé est jeté.
     *
     * @return `true` si le lecteur préchargé de [cible] a été repris (promu, ou son item
     *   relancé), `false` sinon.
     */
    suspend fun basculer(cible: Station): Boolean {
        // Préparation en cours pour cette cible : on attend (au plus 3 s) qu'elle aboutisse.
        if (station?.id == cible.id && lecteur == null) {
            // When the timeout expires, lecteur is still null and the code below takes the
            // ordinary launch path.
            preparation?.let { withTimeoutOrNull(3_000) { it.join() } }
        }
        val l = lecteur
        val item = item
        if (station?.id == cible.id && l != null && item != null) {
            JournalPrechargement.noter(
                "⏭ ${cible.id} : lecteur préchargé repris (état ${l.playbackState}, " +
                    "depuis ${(maintenant() - connecteA) / 1000} s)",
            )
            journalConsommation(maintenant() - connecteA)
            // Clear these before anything else so that estPrecharge() turns false, which stops the
            // title loop, and so that a later liberer() no longer releases the player handed over
            // here.
            lecteur = null; station = null; this.item = null; preparation?.cancel()
            // The buffered player is reused only when bascule() returns TAMPON and it has no
            // error. Otherwise it is released and the already resolved item is replayed, which
            // skips a second address resolution.
            if (Prechargement.bascule(suspenduDepuis, maintenant()) == Bascule.TAMPON && l.playerError == null) {
                // Fin de l'accroche (pré-roll), en tenant compte de la publicité vue
                // pendant le tampon.
                val accroche = Prechargement.finAccroche(connecteMurMs, cible.prerollS, pubVue?.first, pubVue?.second)
                val amorce = Prechargement.accrocheRestanteS(accroche, System.currentTimeMillis())
                // The player built in preparer() reads its own flag through the lambda given to
                // nouveauLecteur, so setting it changes how that same instance behaves from now
                // on.
                ecoute.set(true) // le lecteur devient celui qu'on écoute
                val titre = titrePrecharge
                // Relance le lecteur s'il est en pause ou au repos.
                if (!l.playWhenReady) l.play()
                if (l.playbackState == Player.STATE_IDLE) l.prepare()
                // No hook end is passed when no amorce seconds remain.
                svc.basculerVers(l, accroche.takeIf { amorce != null })
                // Titre préchargé affiché s'il est encore utilisable.
                if (titre != null && Prechargement.titreUtilisable(titre.stationId, cible.id, titre.obtenuMs, maintenant()))
                    svc.afficherPrecharge(cible, titre)
            } else {
                // Sinon : on libère ce lecteur et on relance l'item déjà résolu.
                l.release()
                svc.jouerItem(item)
            }
            tacheTitre?.cancel(); titrePrecharge = null
            return true
        } else {
            // Journalise la station préchargée, s'il y en a une.
            JournalPrechargement.noter(
                "⏭ ${cible.id} : non préchargée (préchargée : ${station?.id ?: "aucune"}), lancement ordinaire",
            )
            liberer()
        }

        return false
    }

    fun liberer() {
        preparation?.cancel()
        preparation = null
        tacheTitre?.cancel(); tacheTitre = null; titrePrecharge = null
        lecteur?.let { l ->
            journalConsommation(maintenant() - connecteA)
            l.stop()
            l.release()
            // Vide le pool de connexions du client de préchargement.
            svc.scope.launch(Dispatchers.IO) { SourcesParStation.CLIENT_PRECHARGE.connectionPool.evictAll() }
        }
        // Cleared even without a player, so a target still being resolved is forgotten too.
        lecteur = null; station = null; item = null
    }

    fun arreter() {
        boucle?.cancel()
        apresAllumage?.cancel()
        ecran.arreter()
        liberer()
    }

    private fun journalConsommation(ageMs: Long) {}

    /** Compte les octets reçus du réseau. */
    private class Compteur(private val total: AtomicLong) : TransferListener {
        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            // Only network bytes are counted. Reads where isNetwork is false are ignored.
            if (isNetwork) total.addAndGet(bytesTransferred.toLong())
        }
        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
    }

    companion object {
        /** Paquets des contrôleurs Android Auto (y compris le simulateur). */
        private val PAQUETS_ANDROID_AUTO = setOf(
            "com.google.android.projection.gearhead",
            "com.google.android.autosimulator",
        )

        const val TAG = "Prechargement"
    }
}
