package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.BaseAce
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.ExtraitAudio
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.PolitiqueReconnaissance
import fr.talraria.aceradios.coeur.Publicites
import fr.talraria.aceradios.coeur.ReconnaissanceManuelle
import fr.talraria.aceradios.coeur.Reconnaisseur
import fr.talraria.aceradios.coeur.ReconnaisseurAudD
import fr.talraria.aceradios.coeur.ReconnaisseurBaseAce
import fr.talraria.aceradios.coeur.ResultatAudD
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TransportAudD
import fr.talraria.aceradios.reseau.Http
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pipeline de reconnaissance du titre en cours, commun au mode manuel
 * et au mode automatique :
 *   1. empreintes de titres connus de CE téléphone ;
 *   2. base ace ;
 *   3. AudD en repli (selon la clé et le quota mensuel).
 * Un titre reconnu par la base ace ou AudD est appris localement ; un
 * titre reconnu par AudD peut aussi être contribué à la base ace.
 */
class IdentificationAudio(
    private val app: RadiosApp,
    private val scope: CoroutineScope,
    private val station: () -> Station?,
    private val enLecture: () -> Boolean,
    private val pubEnCours: () -> Boolean,
    private val debit: () -> Int?,
    private val dernierTitreAutreMs: () -> Long,
    private val surReconnu: (Station, Titre) -> Unit,
    private val surPublicite: (Station, Long, Long) -> Unit = { _, _, _ -> },
) {
    // ── État d'affichage (source/score du dernier extrait) ──
    @Volatile var source: String? = null
    @Volatile var score: Int? = null; private set
    @Volatile var confiance: Int? = null; private set

    // ── État interne ──
    private var debutEcoute = 0L
    private var dernierAppui: Long? = null
    private var tache: Job? = null
    private var bloquee = false   // erreur définitive AudD (clé à remplacer)
    private val politique = PolitiqueReconnaissance()

    init {
        scope.launch {
            var version = -1
            app.audd.etat.collect { e ->
                politique.plafond = e.plafond
                politique.restaurer(e.mois, e.compte)
                // Une NOUVELLE clé relance ce que l'ancienne avait stoppé.
                if (e.versionCle != version) bloquee = false
                version = e.versionCle
            }
        }
    }

    private fun extrait(octets: ByteArray) = ExtraitAudio(
        octets, "extrait.${CaptureAudio.extension}",
    ) { CapturePcm.mono8k(minOf(10.0, CapturePcm.secondes()).coerceAtLeast(3.0)) }

    private val base: Reconnaisseur =
        ReconnaisseurBaseAce(app.baseAce::posterBloquant)
    private val audd: Reconnaisseur =
        ReconnaisseurAudD({ app.audd.cle() }, Http.USER_AGENT) { u, t, o, a ->
            transportAudD.envoyer(u, t, o, a)
        }

    /** Les trois sources dans l'ordre : empreintes locales d'abord,
     *  puis la base ace, puis le repli AudD. */
    private suspend fun identifier(
        s: Station, ex: ExtraitAudio,
        baseOk: Boolean, auddPermis: Boolean,
        compterAudD: () -> Unit,
    ): ResultatAudD {
        // The extract is taken as the last 10 s of the stream, so capture is dated 10 s before
        // now, in seconds. With now = 1000 s and a returned position of 4, the title start becomes
        // 986.
        val debutCapture = System.currentTimeMillis() / 1000 - 10
        // 1. Empreintes apprises sur ce téléphone.
        confiance = null
        val local = withContext(Dispatchers.IO) {
            // A failure of local recognition counts as no match, not as an error.
            ex.empreintes?.let { runCatching { app.local.reconnaitre(it) }.getOrNull() }
        }
        // A local hit returns at once. It is neither relearned nor contributed to the base.
        if (local != null) {
            source = "empreintes de ce téléphone"
            score = app.local.dernierScore
            return caler(ResultatAudD.Reconnu(local.first, local.second), debutCapture)
        }
        // 2. Base ace.
        var resultat: ResultatAudD = ResultatAudD.Inconnu
        if (baseOk) {
            resultat = withContext(Dispatchers.Default) {
                base.reconnaitre(ex, s.nom, s.id)
            }
        }
        // A commercial found by the base is returned as is. It gets no timing adjustment and never
        // falls through to AudD.
        if (resultat is ResultatAudD.Publicite) return resultat
        if (resultat is ResultatAudD.Reconnu) {
            source = base.nom
            score = null
            apprendreLocal(resultat, ex, s)
            return caler(resultat, debutCapture)
        }
        // 3. Repli AudD.
        if (!auddPermis) return resultat
        // The AudD credit is counted before the request is sent. A request that then fails or
        // finds nothing still uses up quota.
        compterAudD()
        resultat = withContext(Dispatchers.IO) {
            audd.reconnaitre(ex, s.nom, s.id)
        }
        if (resultat is ResultatAudD.Reconnu) {
            source = audd.nom
            score = null
            confiance = CodesTitres.scoreAudD(resultat.position)
            apprendreLocal(resultat, ex, s)
            val cale = caler(resultat, debutCapture)
            // Contribution à la base ace : seulement si le réglage est
            // actif et si le titre est apprenable.
            if (!app.baseAce.contribue() ||
                !BaseAce.apprenable(cale.titre, s.nom)) return cale
            // The fingerprints are read on Default because computing them may be expensive.
            val empreintes = withContext(Dispatchers.Default) { ex.empreintes }
            // Pas de contribution en dessous de 50 empreintes.
            if (empreintes != null && empreintes.size >= 50) {
                app.baseAce.apprendre(
                    cale.titre, Methode.RECONNU, empreintes,
                    ex.dureeS, s.id, resultat.position)
            }
            return cale
        }
        return resultat
    }

    /** Apprend un titre reconnu dans la bibliothèque locale, si le
     *  titre est apprenable. */
    private suspend fun apprendreLocal(r: ResultatAudD.Reconnu,
                                        ex: ExtraitAudio, s: Station) {
        if (!BaseAce.apprenable(r.titre, s.nom)) return
        withContext(Dispatchers.IO) {
            // Without fingerprints nothing is learned. Failures while learning are ignored and do
            // not change the result.
            val empreintes = ex.empreintes ?: return@withContext
            runCatching {
                app.local.apprendre(
                    r.titre, empreintes, Math.round(ex.dureeS).toInt(),
                    s.id, r.position, Methode.RECONNU)
            }
        }
    }

    /** Cale le début du titre dans le flux d'après la position renvoyée
     *  (de 0 à 1200) ; hors de cet intervalle, le titre reste tel quel. */
    private fun caler(r: ResultatAudD.Reconnu, debutCapture: Long): ResultatAudD.Reconnu {
        val p = r.position ?: return r
        // Positions outside 0..1200, or none at all, leave the title start unchanged. Only
        // in-range positions are subtracted from the capture start.
        if (p !in 0..1200) return r
        return r.copy(
            titre = r.titre.copy(debut = debutCapture - p)
        )
    }

    // ── MODE AUTOMATIQUE ──

    /** Démarre la boucle automatique. Les décisions sont réévaluées à
     *  chaque tentative. */
    fun demarrer() {
        debutEcoute = System.currentTimeMillis()
        // A second call while the loop is active only resets debutEcoute; it never starts a second
        // loop.
        if (tache?.isActive != true) {
            tache = scope.launch {
                // Fenêtre initiale : laisse le tampon se remplir.
                delay(20_000)
                while (true) {
                    essayer()
                    delay(20_000)
                }
            }
        }
    }

    fun arreter() { tache?.cancel(); tache = null }

    /** Une tentative automatique — sans dépense inutile de quota. */
    private suspend fun essayer() {
        val s = station() ?: return
        if (!enLecture()) return
        // Radio parlée : pas d'identification.
        if (EtatLecture.parlee(s.id)) return
        val maintenant = System.currentTimeMillis()
        // The first 15 s after demarrer() are skipped, even if the loop is already running.
        if (maintenant - debutEcoute < 15_000) return
        val octets = PolitiqueReconnaissance.octetsVoulus(debit())
        val baseOk = app.baseAce.peutReconnaitre() &&
            CapturePcm.secondes() >= 8.0
        if (!politique.peutIdentifier(
                maintenant, s.id, dernierTitreAutreMs(),
                pubEnCours(), CaptureAudio.tampon.taille, octets, baseOk)) return
        app.audd.actualiserCompte()
        // Once set by a permanent error, bloquee is cleared only by a new key version in the state
        // collector.
        val auddOk = !bloquee && app.audd.cle() != null &&
            politique.restant(maintenant) > 0
        // Bibliothèque locale : seulement si elle contient des extraits.
        val localOk = CapturePcm.secondes() >= 8.0 &&
            withContext(Dispatchers.IO) {
                runCatching { app.local.nombreExtraits() > 0 }.getOrDefault(false)
            }
        // Returning here records no attempt, so the delay is not consumed when no engine could
        // answer.
        if (!baseOk && !auddOk && !localOk) return   // rien ne peut aboutir
        // The attempt is recorded before the capture and the lookup, so a slow or failing lookup
        // still starts the delay before the next try.
        politique.noterEssai(maintenant, s.id)
        val ex = extrait(CaptureAudio.tampon.derniers(octets))
        val r = identifier(s, ex, baseOk, auddOk) {
            politique.noter(System.currentTimeMillis(), s.id)
            app.audd.noterCompteur(politique.mois, politique.compte)
        }
        // La station peut avoir changé pendant l'identification.
        when (r) {
            is ResultatAudD.Reconnu ->
                if (station()?.id == s.id) surReconnu(s, r.titre)
            is ResultatAudD.Publicite ->
                if (station()?.id == s.id) surPublicite(
                    s, r.id, Publicites.resteMs(
                        r.duree, r.position, maintenant - 10_000,
                        System.currentTimeMillis()))
            is ResultatAudD.Erreur -> if (r.definitive) {
                // The message is shown once, and the loop keeps running without calling AudD.
                bloquee = true   // clé à remplacer
                EtatLecture.erreur.value = "Identification audio arrêtée : ${r.message}"
            }
            ResultatAudD.Inconnu -> Unit
        }
    }

    // ── MODE MANUEL ──

    /** Déclenchement manuel : attend jusqu'à 15 s que le tampon se
     *  remplisse, puis lance les moteurs disponibles. */
    suspend fun manuelle() {
        val s = station() ?: return
        // Compteur mensuel AudD à jour avant de décider.
        app.audd.actualiserCompte()
        val maintenant = System.currentTimeMillis()
        val baseOk = app.baseAce.peutReconnaitre()
        val localOk = withContext(Dispatchers.IO) {
            runCatching { app.local.nombreExtraits() > 0 }.getOrDefault(false)
        }
        val decision = ReconnaissanceManuelle.decider(
            maintenant, dernierAppui,
            pubEnCours(), politique.restant(maintenant),
            app.audd.cle() != null, baseOk || localOk)
        if (decision is ReconnaissanceManuelle.Decision.Refuse) {
            EtatLecture.reconnaissance.value =
                EtatReconnaissance(s.id, Phase.REFUSEE, decision.message)
            return
        }
        // The time is recorded only for accepted presses, so a refused press does not restart the
        // waiting period.
        dernierAppui = maintenant
        val octets = PolitiqueReconnaissance.octetsVoulus(debit())
        EtatLecture.reconnaissance.value =
            EtatReconnaissance(s.id, Phase.ECOUTE, "Écoute…")
        val limite = System.currentTimeMillis() + 15_000
        while (CaptureAudio.tampon.taille < octets &&
               System.currentTimeMillis() < limite && enLecture()) {
            delay(500)
        }
        // After a station change during the wait, it returns without updating the displayed phase.
        if (station()?.id != s.id) return
        val octetsPris = CaptureAudio.tampon.derniers(octets)
        // Below 32,768 bytes the extract is treated as too short to send.
        if (octetsPris.size < 32_768) {
            EtatLecture.reconnaissance.value = EtatReconnaissance(
                s.id, Phase.ECHEC, "Pas assez d'audio reçu : laissez la radio jouer.")
            return
        }
        EtatLecture.reconnaissance.value =
            EtatReconnaissance(s.id, Phase.RECHERCHE, "Recherche…")
        // Anti-rafale : pose le délai AVANT l'appel — un double appui ne
        // peut pas griller deux crédits.
        politique.noterEssai(System.currentTimeMillis(), s.id)
        val auddOk = !bloquee && app.audd.cle() != null &&
            politique.restant(System.currentTimeMillis()) > 0
        // Manual mode accepts the base with only 3 s of PCM, where automatic mode needs 8 s.
        val r = identifier(s, extrait(octetsPris),
            baseOk && CapturePcm.secondes() >= 3.0, auddOk) {
            politique.noter(System.currentTimeMillis(), s.id)
            app.audd.noterCompteur(politique.mois, politique.compte)
        }
        if (station()?.id != s.id) return
        EtatLecture.reconnaissance.value = when (r) {
            is ResultatAudD.Reconnu -> {
                surReconnu(s, r.titre)
                EtatReconnaissance(s.id, Phase.RECONNU, "Reconnu")
            }
            is ResultatAudD.Publicite -> {
                // Here the capture start is taken as 10 s before the answer arrives, not before
                // the attempt started.
                surPublicite(s, r.id, Publicites.resteMs(r.duree, r.position,
                    System.currentTimeMillis() - 10_000, System.currentTimeMillis()))
                EtatReconnaissance(s.id, Phase.RECONNU, "C'est une publicité (base acé)")
            }
            ResultatAudD.Inconnu -> EtatReconnaissance(s.id, Phase.ECHEC,
                if (!auddOk && (baseOk || localOk))
                    "Titre inconnu (téléphone, base acé ; pas de clé AudD)."
                else "Titre non reconnu.")
            is ResultatAudD.Erreur -> {
                // A permanent error here also stops the automatic loop until the key changes.
                if (r.definitive) bloquee = true
                EtatReconnaissance(s.id, Phase.ECHEC, r.message)
            }
        }
    }

    companion object {
        /** Transport des envois AudD, remplaçable. */
        @Volatile
        internal var transportAudD: TransportAudD = TransportAudD.HTTP
    }
}
