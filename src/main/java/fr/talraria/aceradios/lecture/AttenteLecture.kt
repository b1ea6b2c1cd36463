package fr.talraria.aceradios.lecture

import android.util.Log

import androidx.media3.common.Player

import fr.talraria.aceradios.coeur.EtatAttente
import fr.talraria.aceradios.coeur.MachineAttente
import fr.talraria.aceradios.coeur.RaisonAttente
import fr.talraria.aceradios.mymusic.AttenteMyMusic
import fr.talraria.contrat.mymusic1.Reponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Applique, au fil des changements de MachineAttente, l'état requis au joueur et au lecteur
 * son d'attente, et le publie vers les interfaces via EtatLecture.
 *
 * @param musiqueActive vrai si la musique acceptée par myMusic joue ; faux après le délai de
 *   relais, le son libre de droits prend le relais.
 */
class AttenteLecture(
    private val scope: CoroutineScope,
    private val player: () -> Player,
    private val attente: () -> LecteurAttente,
    /** Machine d'attente, exposée en lecture. */
    val machine: MachineAttente,
    private val horloge: () -> Long = { System.currentTimeMillis() },
    private val attendre: suspend (Long) -> Unit = { delay(it) },
    /** Vrai si le lecteur myMusic est disponible pour une proposition. */
    private val lecteurDisponible: () -> Boolean = { false },
    /** Propose l'attente à myMusic ; la réponse arrive par le rappel. Par défaut, refusée. */
    private val proposerAttente: ((Reponse) -> Unit) -> Unit = { it(Reponse.refusee("absente")) },
    /** État du lecteur, pour les journaux. */
    private val etatLecteur: () -> String = { "inconnu" },
    private val journal: (String) -> Unit = { Log.i("AttenteMyMusic", it) },
    private val musiqueActive: () -> Boolean = { true },
) {

    var radioMuette = false
    var attenuee = false
        private set
    /** Crédit du son joué, remonté par le lecteur d'attente. */
    private var creditSon: String? = null
    private var fonduRadio: Job? = null
    private var tache: Job? = null
    /** Relais vers la musique de l'utilisateur (myMusic). */
    private val myMusic = AttenteMyMusic()

    private fun fonduVers(p: Player, cible: Float, fonduMs: Long) {
        // Cancels the running fade so that two fades never write the volume at the same time.
        fonduRadio?.cancel()
        // Starts from the current volume, so a fade that reverses midway carries on from where the
        // previous one stopped.
        val depart = p.volume
        fonduRadio = scope.launch {
            // One step per 50 ms: a 1.5 s fade gives 30 steps. Below 50 ms, including zero, there
            // is a single step that sets the target at once.
            val pas = (fonduMs / 50).coerceAtLeast(1)
            for (i in 1..pas) {
                p.volume = depart + (cible - depart) * i / pas
                attendre(50)
            }
            // Sets the exact target after the loop, whatever rounding the steps left.
            p.volume = cible
        }
    }

    fun reinitialiser() {
        fonduRadio?.cancel()
        radioMuette = false
        attenuee = false
        myMusic.finDeCoupure()
    }

    /** Applique l'état courant de la machine ; se réévalue toutes les 250 ms tant que l'attente dure. */
    fun appliquer() {
        val p = player()
        val lec = attente()
        val etat = machine.etat(horloge())
        val reglages = machine.reglages
        val fonduMs = (reglages.fondu * 1000).toLong()

        // 1) Volume de la radio : coupure immédiate, retour et atténuation en fondu.
        when {
            etat.radioMuette && !radioMuette -> {
                radioMuette = true
                attenuee = false
                fonduRadio?.cancel()
                // The cut is immediate, and the cancel above stops any fade from raising the
                // volume again.
                p.volume = 0f
            }
            !etat.radioMuette && radioMuette -> {
                radioMuette = false
                // The radio comes back to the attenuated level or to full volume, depending on the
                // requested state.
                fonduVers(p, if (etat.attenuee) 0.178f else 1f, fonduMs)
                attenuee = etat.attenuee
            }
            !etat.radioMuette && etat.attenuee != attenuee -> {
                attenuee = etat.attenuee
                fonduVers(p, if (etat.attenuee) 0.178f else 1f, fonduMs)
            }
        }

        // 2) Son d'attente : joue si demandé et si la lecture n'est pas suspendue par le système.
        val suppression = p.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
        when {
            // A sound that is already playing is left alone rather than restarted.
            etat.son && !suppression -> if (!lec.joue) demarrerSon(etat, reglages.son, reglages.volume)
            suppression && lec.joue -> lec.arreter(300L)   // lecture suspendue : arrêt rapide
            // Stops the sound with the normal fade when it plays without being requested, or when
            // no wait is active.
            lec.joue || !etat.actif -> lec.arreter(fonduMs)
        }
        // Once the sound has stopped and is not requested, the credit is dropped so it is not
        // published again.
        if (!lec.joue && !etat.son) {
            creditSon = null
            myMusic.finDeCoupure()
        }
        publier(etat)

        // 3) Échéance : réévaluer tant qu'une attente est active ou que le son joue.
        if (etat.actif && (tache == null || tache?.isActive == false)) {
            tache = scope.launch {
                while (true) {
                    attendre(250)
                    appliquer()
                    // The loop keeps going after the wait ends until the sound has really stopped,
                    // so its fade-out is still applied.
                    if (!machine.etat(horloge()).actif && !attente().joue) break
                }
            }
        }
    }

    /** Après le délai de relais, si myMusic a accepté sans jouer, bascule sur le son libre de droits. */
    private fun verifierRelais(choixSon: String, volume: Float) {
        scope.launch {
            attendre(6000L)
            // Nothing to do if myMusic changed state in the meantime or its music is playing.
            if (myMusic.etat != AttenteMyMusic.Etat.ACCEPTEE || musiqueActive()) return@launch
            myMusic.sansRelais()
            journal("attente : myMusic a accepté mais ne joue pas après 6000 ms, son libre de droits")
            // Uses the state at this moment, not the one from 6000 ms earlier.
            demarrerSon(machine.etat(horloge()), choixSon, volume)
        }
    }

    /** Lance le son d'attente, ou propose d'abord myMusic lors d'une reconnexion. */
    private fun demarrerSon(e: EtatAttente, choixSon: String, volume: Float) {
        if (e.raison == RaisonAttente.RECONNEXION) {
            // myMusic handles the wait, so no sound is started.
            if (myMusic.deleguee) return
            val interne = lecteurDisponible()
            if (myMusic.aProposer(interne)) {
                journal("attente : coupure, myMusic ${etatLecteur()}, proposition en cours")
                proposerAttente { r ->
                    myMusic.reponse(r.acceptee)
                    journal(
                        if (r.acceptee) "attente : myMusic acceptée (${r.nombreTrouves} titres trouvés)"
                        else "attente : myMusic refusée (${r.motif ?: "sans motif"}), son libre de droits"
                    )
                    if (r.acceptee) {
                        verifierRelais(choixSon, volume)
                    } else {
                        demarrerSon(machine.etat(horloge()), choixSon, volume)
                    }
                }
                return
            }
            // Trace pourquoi myMusic n'a pas été proposée.
            if (!interne) journal("attente : myMusic non proposée (lecteur ${etatLecteur()}), son libre de droits")
        }
        // State is read again because the myMusic answer can arrive late; the sound starts only if
        // it is still requested.
        val eJoue = machine.etat(horloge())
        if (eJoue.son && !attente().joue) {
            attente().demarrer(choixSon, volume) { credit ->
                creditSon = credit
                publier(eJoue)   // republie l'état d'attente enrichi du crédit
            }
        }
    }

    private fun publier(e: EtatAttente) {
        EtatLecture.definirAttente(
            e.raison?.let {
                AttenteCourante(
                    it,
                    e.finPubMs,
                    // Crédit seulement si le son est demandé.
                    if (e.son) creditSon else null,
                    e.accroche,
                )
            },
        )
    }

    private companion object {
        @Deprecated("Constante obsolète")
        const val DELAI_RELAIS_MS = 6000L
    }
}
