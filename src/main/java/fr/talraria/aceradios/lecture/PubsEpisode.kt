package fr.talraria.aceradios.lecture

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.condensation.PlageACondenser
import fr.talraria.aceradios.coeur.emissions.AnalyseEpisode
import fr.talraria.aceradios.coeur.emissions.Chapitre
import fr.talraria.aceradios.coeur.emissions.ChapitresEpisode
import fr.talraria.aceradios.coeur.emissions.ContestationsPubs
import fr.talraria.aceradios.coeur.emissions.CopieAnalysee
import fr.talraria.aceradios.coeur.emissions.DebitMp3
import fr.talraria.aceradios.coeur.emissions.DecisionPub
import fr.talraria.aceradios.coeur.emissions.InsertionEditeur
import fr.talraria.aceradios.coeur.emissions.LectureAnalyseEpisode
import fr.talraria.aceradios.coeur.emissions.ModePubs
import fr.talraria.aceradios.coeur.emissions.ParametresPubs
import fr.talraria.aceradios.coeur.emissions.PlageContestee
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.PorteePubNotee
import fr.talraria.aceradios.coeur.emissions.SautPub
import fr.talraria.aceradios.coeur.emissions.SourcePub
import fr.talraria.aceradios.coeur.emissions.VerdictCopie
import java.io.FileInputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Repérage des pubs d'un épisode pendant la lecture : assemble les plages (extras du
 * média, chapitres, analyse du serveur, insertions de l'éditeur, déclarations), met à
 * jour la proposition de saut et exécute le saut ou la condensation selon le [ModePubs]
 * des réglages. Possédé par [LectureService] ; [demarrer]/[arreter] marquent le début
 * et la fin de chaque épisode.
 */
class PubsEpisode(private val svc: LectureService) {

    // Jobs lancés dans la portée du service ; tous annulés par [arreter].
    private var tic: Job? = null
    private var chargement: Job? = null
    private var analyse: Job? = null
    private var insertions: Job? = null
    @Volatile private var plages: List<PlagePub> = emptyList()
    private val sautees = HashSet<Long>()
    /**
     * Gain de volume qu'[appliquerMemeFichier] a posé, 1 si rien.
     * Sert à ne le défaire que si le volume n'a pas été changé depuis.
     */
    @Volatile private var gainApplique = 1f
    @Volatile private var episodeCle: String? = null

    /** La condensation des plages et du générique. */
    private val condensees = PubsCondensees(svc, this)

    /** Les pubs notées par l'utilisateur. */
    private val utilisateur = PubsUtilisateur(svc, this)

    /** Les plages repérées par trames ([SourcePub.TRAMES]). */
    private val trames = PubsTrames(svc, this)

    /** Les déclarations du serveur, reçues par [appliquerDeclarations]. */
    private val declarations = PubsDeclarations(svc, this)

    /**
     * Les plages contestées par le serveur pour cet épisode, écartées de l'écoute avec les
     * contestations locales ([plagesActives]).
     */
    @Volatile private var contesteesServeur: List<PlageContestee> = emptyList()

    /**
     * Démarre le repérage pour le [MediaItem] : relit les plages et les chapitres de ses
     * extras, lance le tic d'évaluation, le chargement des insertions de l'éditeur et,
     * pour un épisode du catalogue, celui de l'analyse du serveur.
     */
    fun demarrer(item: MediaItem) {
        // Stops the previous episode first, so none of its jobs, ranges or published state carry
        // over. If the item has no extras, nothing restarts after that.
        arreter()
        val extras = item.mediaMetadata.extras ?: return
        val emission = extras.getString("emission")
        episodeCle = extras.getString("episode")
        condensees.demarrer(emission)
        utilisateur.demarrer(episodeCle)
        trames.demarrer(episodeCle)
        declarations.demarrer(episodeCle)
        EtatLecture.pubEcoutee.value = null
        EtatLecture.copieAnalyse.value = null
        // Paires (début, fin) à plat
        val auParcours = extras.getLongArray("pubs") ?: longArrayOf()
        // The array holds flat (start, end) pairs. An odd trailing value is ignored: 5 values give
        // 2 ranges.
        plages = (0 until auParcours.size / 2).map {
            PlagePub(auParcours[it * 2], auParcours[it * 2 + 1], SourcePub.NOTES)
        }
        publier()
        val chapitres = extras.getString("chapitres")
        // A missing duration reads as 0 and becomes null.
        val dureeMs = extras.getLong("duree_ms").takeIf { it > 0 }
        if (chapitres != null) chargement = svc.scope.launch {
            val decoupage = svc.radios.emissions.plagesDesChapitres(chapitres, dureeMs)
            if (decoupage.isNotEmpty()) {
                ajouter(decoupage)
                noter("${decoupage.size} plage(s) de pub dans les chapitres du flux")
            }
        }
        // Chaque seconde : arme la condensation, vérifie le générique et, en lecture,
        // évalue la position.
        tic = svc.scope.launch {
            while (true) {
                // The pause comes first, so the first evaluation happens one tick after start.
                delay(PAS_MS)
                armer()
                condensees.verifierGenerique()
                // Arming and the credits check run even while paused. Skipping and proposing only
                // happen during playback.
                if (svc.player.isPlaying) evaluer()
            }
        }
        val episode = extras.getString("episode")
        episode?.let { cle ->
            insertions = svc.scope.launch { chargerInsertions(cle) }
        }
        // The server analysis is only fetched for catalogue shows that have both a show and an
        // episode key.
        if (emission != null && episode != null && svc.radios.emissions.estDuCatalogue(emission)) {
            analyse = svc.scope.launch { chargerAnalyse(episode, extras.getBoolean("saut_auto")) }
        }
    }

    /**
     * Charge l'analyse de l'épisode et l'applique ([appliquer]). Les contestations sont
     * rejouées d'abord. Si l'analyse n'est pas disponible, elle est demandée une fois au
     * serveur, puis relue jusqu'à [ESSAIS_ANALYSE] fois, à [ATTENTE_ANALYSE_MS] d'intervalle.
     */
    private suspend fun chargerAnalyse(cle: String, sautAuto: Boolean) {
        val depot = svc.radios.emissions.analyses ?: return
        if (!depot.estCle(cle)) return
        // A failure while replaying contestations does not prevent the analysis from loading.
        runCatching { svc.radios.emissions.rejouerContestations() }
        var envoyee = false
        repeat(ESSAIS_ANALYSE) { essai ->
            val analyse = depot.analyse(cle)
            if (analyse != null && analyse.disponible) {
                appliquer(analyse, sautAuto)
                return
            }
            // The request is sent at most once across all tries. `envoyee` also keeps the loop
            // going when no analysis existed at first.
            if (!envoyee && depot.ademander(analyse)) {
                envoyee = true
                val reponse = depot.demander(cle)
                if (reponse != null && reponse.disponible) {
                    appliquer(reponse, sautAuto)
                    return
                }
            }
            // Nothing was read and nothing was requested, so there is nothing to wait for and no
            // further tries are made.
            if (analyse == null && !envoyee) return // ni analyse ni demande : rien à attendre
            // There is no pause after the last try, so the wait is at most 2 × 45 s = 90 s, plus
            // the reads.
            if (essai < ESSAIS_ANALYSE - 1) delay(ATTENTE_ANALYSE_MS)
        }
    }

    /**
     * Applique une analyse selon le [VerdictCopie] : seule la même copie du fichier est
     * appliquée ([appliquerMemeFichier]) ; une autre copie ou une durée restée inconnue
     * est seulement signalée.
     */
    private suspend fun appliquer(analyse: AnalyseEpisode, sautAuto: Boolean) {
        var verdict = VerdictCopie.ATTENTE
        // 300 tries × 200 ms is about 60 s to learn the duration before the verdict stays ATTENTE.
        for (essai in 0 until ATTENTE_COPIE_ESSAIS) {
            verdict = CopieAnalysee.verifier(analyse.dureeMs, dureeLue())
            if (verdict != VerdictCopie.ATTENTE) break
            delay(200)
        }
        // Un verdict resté en attente (durée toujours inconnue après environ 60 s) n'est
        // pas « la même copie » : l'analyse n'est pas appliquée.
        EtatLecture.copieAnalyse.value = verdict.takeIf { it != VerdictCopie.ATTENTE }
        // The count of ads in the other copy is only published for AUTRE. Any other verdict resets
        // it to 0.
        EtatLecture.pubsAutreCopie.value = if (verdict == VerdictCopie.AUTRE) analyse.pubs.size else 0
        if (verdict != VerdictCopie.MEME) {
            val raison = if (verdict == VerdictCopie.AUTRE) {
                "autre copie du fichier (analyse ${analyse.dureeMs} ms, fichier ${dureeLue()} ms)"
            } else "durée du fichier inconnue"
            noter("analyse du serveur non appliquée : $raison")
            return
        }
        appliquerMemeFichier(analyse, sautAuto)
    }

    /** Durée du fichier lu, ou null si elle est nulle, négative ou `TIME_UNSET`. */
    private fun dureeLue(): Long? {
        val duree = svc.player.duration
        return if (duree <= 0 || duree == C.TIME_UNSET) null else duree
    }

    /**
     * Le fichier lu est la copie analysée : ajoute ses pubs, programme le générique au
     * départ du contenu et règle le volume selon la sonie.
     */
    private suspend fun appliquerMemeFichier(analyse: AnalyseEpisode, sautAuto: Boolean) {
        if (analyse.pubs.isNotEmpty()) {
            ajouter(analyse.pubs)
            noter("${analyse.pubs.size} plage(s) de pub dans l'analyse du serveur")
        }
        LectureAnalyseEpisode.departContenu(analyse, sautAuto, svc.player.currentPosition)?.let { depart ->
            condensees.programmerGenerique(depart)
        }
        val gain = LectureAnalyseEpisode.volume(analyse.sonieLufs)
        if (gain < 1f) {
            // Le volume n'est baissé qu'après 2 s, et seulement s'il est encore au maximum.
            delay(2_000)
            // The volume is only lowered if the user has not already turned it down from the
            // maximum during the 2 s wait.
            if (svc.player.volume > 0.98f) {
                svc.player.volume = gain
                // This is recorded so that `arreter` only restores a volume it set itself.
                gainApplique = gain
                noter("sonie ${analyse.sonieLufs} LUFS : volume ramené à ${(gain * 100).toInt()} %")
            }
        }
    }

    /**
     * Les insertions de l'éditeur ([InsertionEditeur]) : leurs plages en octets sont
     * converties en temps avec la durée du fichier, ou à défaut son débit MP3.
     */
    private suspend fun chargerInsertions(cle: String) {
        val cache = svc.radios.emissions.cache ?: return
        val octets = InsertionEditeur.plagesOctets(cache.insertions(cle))
        if (octets.isEmpty()) return
        val fichier = cache.fichierSon(cle) ?: return
        var duree: Long? = null
        // 50 tries × 200 ms waits up to 10 s for the duration.
        for (essai in 0 until PubsEpisode.ATTENTE_DUREE_ESSAIS) {
            duree = dureeLue()
            if (duree != null) break
            delay(200)
        }
        // The MP3 bitrate is only read when the duration is still unknown. Otherwise the
        // conversion uses the duration.
        val debit = if (duree == null) withContext(Dispatchers.IO) {
            runCatching {
                FileInputStream(fichier).use { flux ->
                    val tampon = ByteArray(16 * 1024)
                    // `read` returns -1 on an empty file. `max(0, …)` turns that into an empty
                    // buffer instead of a negative size.
                    DebitMp3.depuis(tampon.copyOf(max(0, flux.read(tampon))))
                }
            }.getOrNull()
        } else null
        val plages = InsertionEditeur.enPlages(octets, fichier.length(), duree, debit)
        if (plages.isNotEmpty()) {
            ajouter(plages)
            noter("${plages.size} pub(s) insérée(s) par l'éditeur pour cette écoute (paramètre ap de l'adresse du son)")
        }
    }

    /** Ajoute les plages de pub des chapitres du fichier audio ([ChapitresEpisode]). */
    fun chapitresDuFichier(chapitres: List<Chapitre>) {
        // `TIME_UNSET` is negative, so `> 0` also turns it into null.
        val duree = svc.player.duration.takeIf { it > 0 }
        val plages = ChapitresEpisode.plagesPub(chapitres, duree, SourcePub.CHAPITRE_FICHIER)
        if (plages.isNotEmpty()) {
            ajouter(plages)
            noter("${plages.size} plage(s) de pub dans les chapitres du fichier")
        }
    }

    /** Libère tout le contexte de l'épisode (jobs, plages, clé, état publié). */
    fun arreter() {
        tic?.cancel()
        chargement?.cancel()
        analyse?.cancel()
        analyse = null
        insertions?.cancel()
        insertions = null
        condensees.arreter()
        utilisateur.arreter()
        trames.arreter()
        declarations.arreter()
        contesteesServeur = emptyList()
        // Le volume baissé par la sonie ne survit pas à l'épisode, mais n'est rendu que
        // s'il est encore celui qu'on a posé.
        if (gainApplique < 1f && svc.player.volume == gainApplique) svc.player.volume = 1f
        gainApplique = 1f
        tic = null
        chargement = null
        plages = emptyList()
        sautees.clear()
        episodeCle = null
        EtatLecture.pubEpisode.value = null
        EtatLecture.pubsEpisode.value = null
        EtatLecture.pubEcoutee.value = null
        EtatLecture.copieAnalyse.value = null
        EtatLecture.pubsAutreCopie.value = 0
    }

    /** Ajoute des plages à l'épisode. */
    fun ajouterPlages(p: List<PlagePub>) = ajouter(p)

    /**
     * Remplace les plages du serveur ou des notes qui chevauchent les nouvelles, puis
     * ajoute les nouvelles.
     */
    fun remplacerParExactes(nouvelles: List<PlagePub>) {
        // Overlap is strict here too, so a range that only touches a new one is kept.
        fun plageParExacte(p: PlagePub) =
            nouvelles.any { min(it.finMs, p.finMs) > max(it.debutMs, p.debutMs) }
        // Seules les plages [SourcePub.SERVEUR] et [SourcePub.NOTES] sont remplacées.
        plages = plages.filterNot {
            (it.source == SourcePub.SERVEUR || it.source == SourcePub.NOTES) && plageParExacte(it)
        }
        ajouter(nouvelles)
    }

    /**
     * La durée connue du fichier, attendue au plus [ATTENTE_DUREE_ESSAIS] fois 0,2 s ;
     * null si elle reste inconnue.
     */
    suspend fun attendreDuree(): Long? {
        repeat(PubsEpisode.ATTENTE_DUREE_ESSAIS) {
            dureeLue()?.let { return it }
            delay(200)
        }
        return null
    }

    /**
     * Applique les déclarations du serveur : les plages contestées remplacent les
     * précédentes, les plages posées s'ajoutent.
     */
    fun appliquerDeclarations(posees: List<PlagePub>, contestees: List<PlageContestee>) {
        contesteesServeur = contestees
        // Server contestations replace the previous ones. Posted ranges go through `ajouter`, so
        // TRAMES priority and same-start replacement still apply.
        ajouter(posees)
    }

    /** Retire une plage de la liste de cet épisode. */
    fun retirerPlage(debutMs: Long, source: SourcePub) {
        // The range is removed from the skipped set too, so a range with the same start can be
        // proposed again. It is re-armed so condensation drops it.
        plages = plages.filterNot { it.debutMs == debutMs && it.source == source }
        sautees.remove(debutMs)
        publier()
        armer()
    }

    /** Note une pub posée par l'utilisateur sur l'épisode courant ; null hors épisode. */
    suspend fun noterPubUtilisateur(debutMs: Long, finMs: Long): PorteePubNotee? {
        val cle = episodeCle ?: return null
        return utilisateur.noter(cle, debutMs, finMs)
    }

    /** Retire une pub notée. */
    fun retirerPubNotee(debutMs: Long) = utilisateur.retirer(debutMs)

    private fun ajouter(nouvelles: List<PlagePub>) {
        // Une nouvelle plage du serveur ou des notes qui recouvre une plage de trames
        // existante est écartée : la plage de trames reste.
        val tranches = plages.filter { it.source == SourcePub.TRAMES }
        // A new SERVEUR or NOTES range that overlaps an existing TRAMES range is dropped, so
        // frame-based ranges keep priority. Overlap is strict: [10 000, 20 000] and [20 000, 30
        // 000] share only their edge, min 20 000 is not greater than max 20 000, so they do not
        // overlap.
        val retenues = if (tranches.isEmpty()) nouvelles else nouvelles.filterNot { ex ->
            (ex.source == SourcePub.SERVEUR || ex.source == SourcePub.NOTES) &&
                tranches.any { min(ex.finMs, it.finMs) > max(ex.debutMs, it.debutMs) }
        }
        // The new ranges are placed before the existing ones, so on an equal start the new range
        // wins and the older one is dropped. The list is then sorted by start. It is always
        // replaced whole, never changed in place.
        plages = (retenues + plages).distinctBy { it.debutMs }.sortedBy { it.debutMs }
        publier()
        armer()
    }

    /** Publie les plages de cet épisode. */
    private fun publier() {
        EtatLecture.pubsEpisode.value = episodeCle?.let { cle -> PubsDEpisode(cle, plages) }
    }

    /**
     * Les plages encore actives : les contestées (locales ou du serveur) sont écartées
     * sans être effacées de [plages], ainsi que la plage en cours d'écoute.
     */
    private fun plagesActives(): List<PlagePub> {
        // Outside an episode, every range is returned and no contestation is filtered out.
        val cle = episodeCle ?: return plages
        val contestees = (svc.radios.emissions.contestations?.de(cle)
            ?: emptyList()) + contesteesServeur
        // The range being listened to is kept out of the proposals and of condensation.
        val enCours = EtatLecture.pubEcoutee.value
        return ContestationsPubs.actives(plages, contestees)
            .filter { enCours == null || it.debutMs != enCours }
    }

    /** Pose la proposition courante. */
    fun proposition(plage: PlagePub?) = changerProposition(plage)

    /**
     * Évalue la lecture (tic) : saute ou condense là où le réglage le prescrit, ou met à
     * jour la proposition courante. Les plages contestées sont écartées d'abord
     * ([plagesActives]). Appelée seulement en lecture.
     */
    private fun evaluer() {
        val position = svc.player.currentPosition
        // En fin d'épisode, plus de proposition.
        if (SautPub.termine(position, dureeLue(), svc.player.playbackState == Player.STATE_ENDED)) {
            changerProposition(null)
            return
        }
        val analyses = svc.radios.emissions.analyses
        val choix = analyses?.parametres ?: ParametresPubs()
        val decision = SautPub.decider(
            plagesActives(), position, mode(), sautees, choix.saut, choix.propose,
        )
        when (decision) {
            is DecisionPub.Rien -> changerProposition(null)
            is DecisionPub.Proposer -> changerProposition(decision.plage)
            is DecisionPub.Sauter -> {
                // The range is marked before the seek so the next tick does not skip it again.
                sautees.add(decision.plage.debutMs)
                // Dividing by PAS_MS gives seconds only because the tick is 1 000 ms.
                noter("pub sautée (${decision.plage.source.code}) de ${decision.plage.debutMs / PAS_MS} s à ${decision.versMs / PAS_MS} s")
                EtatLecture.pubEpisode.value = null
                svc.player.seekTo(decision.versMs)
            }
            is DecisionPub.Condenser -> {
                // Marquer la plage sautée évite de la traiter deux fois.
                sautees.add(decision.plage.debutMs)
                EtatLecture.pubEpisode.value = null
                // Si la condensation ne peut pas agir sur la plage, elle est sautée.
                val execution = condensees.execution
                // Condensation is only triggered once per range, and only when the extracts are
                // ready.
                if (!execution.aAgi(decision.plage.debutMs, decision.plage.finMs) &&
                    execution.prete(decision.plage.debutMs, decision.plage.finMs)
                ) {
                    execution.declencher(PlageACondenser(decision.plage.debutMs, decision.plage.finMs))
                }
                // This is checked again after triggering. If condensation still has not acted, the
                // range is skipped by a seek instead.
                if (!execution.aAgi(decision.plage.debutMs, decision.plage.finMs)) {
                    val motif = motifRepli(decision.plage)
                    noter("pub sautée (repli : condensation impossible, $motif) de ${decision.plage.debutMs / PAS_MS} s à ${decision.versMs / PAS_MS} s")
                    svc.player.seekTo(decision.versMs)
                }
            }
        }
    }

    /** Lit le réglage [ModePubs] choisi dans les réglages. */
    private fun mode(): ModePubs = svc.radios.emissions.reglages.pubsMode.value

    /** Motif lisible du repli, quand la condensation n'a pas pu se déclencher. */
    private fun motifRepli(p: PlagePub): String = when {
        !condensees.execution.sourceConnue() -> "source du son inconnue"
        !condensees.execution.prete(p.debutMs, p.finMs) -> "extraits pas prêts"
        else -> "plage non condensée à temps"
    }

    /**
     * Arme la condensation avec les plages automatiques ([SautPub.automatiques]) et le
     * générique armé, sur la source du son : fichier en cache, sinon adresse http(s) du
     * média courant.
     */
    fun armer() {
        val mode = mode()
        val choix = svc.radios.emissions.analyses?.parametres ?: ParametresPubs()
        val idCle = episodeCle
        // The source is the cached file first, then the media URI only if it is http or https. Any
        // other scheme, or no episode, gives null.
        val source =
            if (idCle == null) null
            else svc.radios.emissions.cache?.fichierSon(idCle)?.path
                ?: svc.player.currentMediaItem?.localConfiguration?.uri
                    ?.takeIf { it.scheme == "http" || it.scheme == "https" }
                    ?.toString()
        val automatiques = when {
            // Without an episode, only the armed credits, if any, are passed to condensation.
            idCle == null -> emptyList() // pas d'épisode courant : rien à armer
            else -> SautPub.automatiques(
                plagesActives(), mode, sautees, choix.saut, choix.propose,
            )
        }
        val aCondenser = automatiques.map { PlageACondenser(it.debutMs, it.finMs) } +
            listOfNotNull(condensees.generiqueArme())
        condensees.execution.armer(aCondenser, source)
    }

    /** Marque comme sautées les plages qui commencent dans l'intervalle. */
    fun marquerSautees(debutMs: Long, finMs: Long) {
        // This marks ranges whose start is in [debutMs, finMs). Their end is not checked.
        plages.filter { it.debutMs >= debutMs && it.debutMs < finMs }
            .forEach { sautees.add(it.debutMs) }
    }

    /** Cherche une plage comprise dans l'intervalle. */
    fun plageDans(debutMs: Long, finMs: Long): PlagePub? =
        plages.firstOrNull { it.debutMs >= debutMs && it.finMs <= finMs }

    /** Clé de l'épisode courant, ou null hors contexte. */
    fun cle(): String? = episodeCle

    fun reecouter() = condensees.reecouter()

    fun pasUnePub() = condensees.pasUnePub()

    /** Publie la proposition et met à jour les boutons du lecteur si elle change. */
    private fun changerProposition(plage: PlagePub?) {
        // An unchanged proposal returns early, so the player buttons are not refreshed on every
        // tick.
        if (EtatLecture.pubEpisode.value == plage) return
        EtatLecture.pubEpisode.value = plage
        svc.majBoutons()
    }

    /** Trace le message au journal de préchargement et au log. */
    private fun noter(message: String) {
        JournalPrechargement.noter("émission : $message")
        Log.i("EmissionsPubs", message)
    }

    companion object {
        /** Nombre d'essais de lecture de l'analyse. */
        private const val ESSAIS_ANALYSE = 3

        /** Pause entre deux essais d'analyse. */
        private const val ATTENTE_ANALYSE_MS = 45_000L

        /** Essais (toutes les 0,2 s, environ 60 s) d'attente du verdict de copie. */
        private const val ATTENTE_COPIE_ESSAIS = 300

        /** Essais (toutes les 0,2 s) d'attente de la durée du fichier. */
        private const val ATTENTE_DUREE_ESSAIS = 50

        /** Le pas du tic d'évaluation. */
        private const val PAS_MS = 1_000L
    }
}
