package fr.talraria.aceradios.lecture

import android.os.SystemClock
import android.util.Log
import fr.talraria.aceradios.coeur.condensation.PlageACondenser
import fr.talraria.aceradios.coeur.emissions.GestePub
import fr.talraria.aceradios.coeur.emissions.SautPub
import fr.talraria.aceradios.radios
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Condensation des pubs et du générique pendant la lecture : réécoute et « pas une pub »
 * sur la plage qui vient d'être condensée.
 */
internal class PubsCondensees(
    private val svc: LectureService,
    private val pubs: PubsEpisode,
) {
    /**
     * Copied into a local in pasUnePub, so the launched coroutine keeps the value read at tap
     * time.
     */
    @Volatile
    private var emission: String? = null

    private var effacement: Job? = null

    /**
     * Once generiqueFait is true, generiqueArme returns null until demarrer or arreter resets it,
     * even if generique is still set.
     */
    private var generique: PlageACondenser? = null
    private var generiqueFait = false
    private var generiqueDemandeLe = 0L

    val execution = ExecutionCondensation(
        svc,
        ::condensee,
        ::noter,
    )

    /** Une nouvelle émission commence : plus de générique armé (propre à l'émission). */
    fun demarrer(emission: String?) {
        this.emission = emission
        generique = null
        generiqueFait = false
        execution.annuler()
        EtatLecture.pubCondensee.value = null
    }

    /** Tout annuler. */
    fun arreter() {
        effacement?.cancel()
        effacement = null
        generique = null
        generiqueFait = false
        execution.annuler()
        EtatLecture.pubCondensee.value = null
    }

    // ─────────────────── Générique de l'émission ───────────────────

    /** Le générique armé à condenser, s'il n'a pas encore été traité. */
    fun generiqueArme(): PlageACondenser? =
        generique?.takeUnless { generiqueFait }

    /**
     * Générique se terminant à [debutMs] : arme sa condensation si le réglage le demande et
     * si c'est encore possible, sinon saute directement à [debutMs].
     */
    fun programmerGenerique(debutMs: Long) {
        val geste = SautPub.gestePourGenerique(svc.radios.emissions.reglages.pubsMode.value, debutMs)
        var motif: String? = null
        // Only CONDENSER arms a condensation; any other gesture jumps straight to debutMs.
        if (geste != GestePub.CONDENSER) return saut(debutMs, null)
        when {
            !execution.sourceConnue() -> motif = "source du son inconnue"
            // Past 2.5 s of playback the opening is skipped instead of condensed.
            svc.player.currentPosition > POSITION_MAX_MS ->
                motif = "analyse arrivée après le début"
        }
        if (motif != null) return saut(debutMs, motif)
        // La condensation part 1 s après la position actuelle.
        generique = PlageACondenser(svc.player.currentPosition + DEPART_GENERIQUE_MS, debutMs)
        // elapsedRealtime is monotonic, so DELAI_GENERIQUE_MS counts real elapsed time even while
        // playback is paused.
        generiqueDemandeLe = SystemClock.elapsedRealtime()
        noter("générique : condensation armée (${generique!!.debutMs / 1000} → ${debutMs / 1000} s)")
        pubs.armer()
    }

    /** Le générique armé n'a pas été condensé à temps : saut à sa fin. */
    fun verifierGenerique() {
        val g = generiqueArme() ?: return
        // The execution already acted on this range, so it is not lost.
        if (execution.aAgi(g.debutMs, g.finMs)) return
        // Either limit gives up. With a range starting at 1_800, that happens at position 4_300 or
        // 4 s after arming.
        if (svc.player.currentPosition > g.debutMs + RETARD_GENERIQUE_MS ||
            SystemClock.elapsedRealtime() - generiqueDemandeLe > DELAI_GENERIQUE_MS
        ) {
            // Cleared and marked done before seeking, so later calls return at the first line
            // instead of seeking again.
            generique = null
            generiqueFait = true
            pubs.armer()
            val motif = if (!execution.prete(g.debutMs, g.finMs)) {
                "extraits pas prêts à temps"
            } else "plage non condensée à temps"
            saut(g.finMs, motif)
        }
    }

    private fun saut(versMs: Long, motif: String?) {
        val suite = motif?.let { " (saut : condensation impossible, $it)" } ?: ""
        noter("début du contenu à ${versMs / 1000} s d'après l'analyse du serveur$suite")
        svc.player.seekTo(versMs)
    }

    // ─────────────────── Condensation live ───────────────────

    /** Une plage vient d'être condensée : elle reste affichée pendant [AFFICHAGE_MS]. */
    private fun condensee(p: PlageACondenser, entreeMs: Long, sortieMs: Long) {
        // The condensed range counts as the opening only if it covers the whole armed range.
        val estGen = generique?.let { p.debutMs <= it.debutMs && p.finMs >= it.finMs } == true
        if (estGen) {
            generiqueFait = true
        } else {
            pubs.marquerSautees(p.debutMs, p.finMs)
        }
        // The opening carries no PlagePub, so pasUnePub does nothing for it.
        val plage = if (estGen) null else pubs.plageDans(p.debutMs, p.finMs)
        val type = if (estGen) "générique" else "pub"
        // sortieMs is logged in milliseconds, the other values in seconds.
        noter("$type condensé de ${p.debutMs / 1000} s à ${p.finMs / 1000} s : ${entreeMs / 1000} s → ${sortieMs} ms (horloge)")
        pubs.armer()
        val condensee = PubCondensee(p.debutMs, p.finMs, entreeMs, sortieMs, estGen, plage)
        EtatLecture.pubCondensee.value = condensee
        EtatLecture.pubEpisode.value = null
        svc.majBoutons()
        // Cancelled first so an older timer cannot clear this newer display early.
        effacement?.cancel()
        effacement = svc.scope.launch {
            delay(AFFICHAGE_MS)
            // Cleared only if nothing has replaced or cleared the value in the meantime.
            if (EtatLecture.pubCondensee.value == condensee) {
                EtatLecture.pubCondensee.value = null
                svc.majBoutons()
            }
        }
    }

    /** Réécoute de la plage qui vient d'être condensée, sans la condenser. */
    fun reecouter() {
        val c = EtatLecture.pubCondensee.value ?: return
        // Replaying the opening marks it done so it is not condensed again. For an ad, pubEcoutee
        // records its start instead.
        if (c.generique) {
            generiqueFait = true
        } else {
            EtatLecture.pubEcoutee.value = c.debutMs
        }
        EtatLecture.pubCondensee.value = null
        // The running condensation stops before the seek back to the start of the range.
        execution.arreterJeu()
        pubs.armer()
        svc.player.seekTo(c.debutMs)
        noter("↶ réécoute de ${c.debutMs / 1000} s (sans condenser)")
        svc.majBoutons()
    }

    /** « Pas une pub » sur la plage condensée : contestation + réécoute. */
    fun pasUnePub() {
        val c = EtatLecture.pubCondensee.value ?: return
        val plage = c.plage ?: return
        val emission = emission
        val episode = pubs.cle()
        if (emission != null && episode != null) {
            val fichier = EtatLecture.fichierVise.value
            svc.scope.launch {
                // A failed dispute is ignored, and the replay below happens anyway.
                runCatching { svc.radios.emissions.contesterPub(emission, episode, plage, fichier) }
            }
        }
        // Replays even when the emission or episode is unknown and no dispute is sent.
        reecouter()
    }

    private fun noter(message: String) {
        JournalPrechargement.noter("émission : $message")
        Log.i("EmissionsPubs", message)
    }

    private companion object {
        /** Au-delà de cette position, le générique n'est plus condensable. */
        const val POSITION_MAX_MS = 2_500L

        /** Retard toléré sur le début du générique armé avant de le tenir pour perdu. */
        const val RETARD_GENERIQUE_MS = 2_500L

        /** Passé ce délai depuis la demande, le générique armé est tenu pour perdu. */
        const val DELAI_GENERIQUE_MS = 4_000L

        /** Décalage de départ de la condensation du générique. */
        const val DEPART_GENERIQUE_MS = 1_000L

        /**
         * How long reecouter and pasUnePub remain available after a condensation.
         */
        const val AFFICHAGE_MS = 30_000L
    }
}
