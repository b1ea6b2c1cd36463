package fr.talraria.aceradios.coeur.extraits

/**
 * Décide quand ACE Radios doit prélever du son sur la radio en cours pour enrichir le stockage
 * des extraits.
 *
 * C'est une machine à états pure : on lui donne des instantanés de l'écoute ([SituationEcoute])
 * et elle dit quoi faire ([ActionExtrait]).
 *
 * Règles :
 *  - on n'ouvre qu'après **délai + durée** (≈ 40 s + 30 s) depuis le dernier changement de cible,
 *    et seulement si l'écoute est ininterrompue depuis au moins la **durée** (≈ 30 s) ;
 *  - on ne prélève que du pur (jamais de pub) et seulement sur une station **en lecture** ;
 *  - **limites anti-spam** : une cible identifiée n'est prise qu'**une fois** ; les « inconnues »
 *    ne sont prises qu'**une par intervalle** (≈ 240 s). La distinction vient du jeton de cible
 *    (cf. [CibleExtrait]). Et on ne déclenche jamais pendant une **publicité**.
 */
class PriseExtraits(
    val delaiS: Int = DELAI_S,
    val dureeS: Int = DUREE_S,
    val intervalleSansTitreS: Int = INTERVALLE_SANS_TITRE_S,
    /** Délai au-delà duquel une [Attente] n'est plus jugée « vivante » (elle est alors périmée). */
    val attenteMaxS: Int = ATTENTE_MAX_S
) {
    /**
     * Un extrait mis en formation : [cible] = ce que l'on vise (titre connu ou inconnu),
     * [prisMs] = quand la capture a été lancée.
     */
    data class Attente(val stationId: String, val cible: CibleExtrait, val prisMs: Long, val codeCourant: String?)
    private var station: String? = null
    private var cible: CibleExtrait? = null
    private var debutCibleMs = 0L
    /** Début de la dernière interruption (pub ou arrêt) ; le plancher est mesuré depuis là. */
    private var interruptionMs = 0L
    /** Codes de morceau déjà pris cette session (jamais deux fois le même). */
    private val codesPris = mutableSetOf<CibleExtrait.Code>()
    /** Horodatage du dernier extrait « inconnu » ouvert (cadence par intervalle). */
    private var dernierSansTitreMs: Long? = null
    /** Capture en cours de mise en formation, s'il y en a une. */
    var enAttente: Attente? = null
        private set

    /** Le code a-t-il déjà été pris cette session ? */
    fun dejaPris(code: CibleExtrait.Code): Boolean = code in codesPris
    /**
     * Lets callers mark codes ahead of time so etape never opens a capture for them.
     */
    fun noterDejaPris(code: CibleExtrait.Code) { codesPris += code }

    /**
     * Avance l'automate. [dejaGarde] indique si le code est déjà gardé par ailleurs (seconde
     * barrière, hors mémoire). Renvoie l'action à exécuter.
     */
    fun etape(maintenantMs: Long, s: SituationEcoute, dejaGarde: (CibleExtrait.Code) -> Boolean = { false }): ActionExtrait {
        // 1) Capture en cours : on décide de son sort (Garder / Abandonner) ou on continue
        //    d'attendre (décision nulle). Une attente n'est « vivante » que si la station est en
        //    lecture et que la capture n'est pas plus vieille que [attenteMaxS] ; sinon elle est
        //    close dès que possible.
        enAttente?.let { att ->
            val vivant = s.enLecture && (maintenantMs - att.prisMs) < attenteMaxS * 1000L
            // Branch order matters: a station change is kept before anything else, and a changed
            // code is kept even when playback has stopped.
            val decision: ActionExtrait? = when {
                s.stationId != att.stationId -> ActionExtrait.Garder            // station changée
                att.cible is CibleExtrait.Code -> when {
                    // Le code courant n'est plus celui visé : autre morceau.
                    s.codeCourant != att.cible.code -> ActionExtrait.Garder
                    // The code still matches but there is no current target, so the capture is
                    // dropped rather than kept.
                    s.cible == null -> ActionExtrait.Abandonner
                    !vivant -> ActionExtrait.Garder                             // attente périmée ou lecture arrêtée
                    else -> null                                                // on attend encore
                }
                else -> when {
                    // Cible « inconnue » : sans cible courante, on abandonne si un titre vient
                    // d'être reconnu, sinon on garde.
                    s.cible == null -> if (s.titreReconnu) ActionExtrait.Abandonner else ActionExtrait.Garder
                    s.cible != att.cible || !vivant -> ActionExtrait.Garder     // autre cible, ou attente périmée
                    else -> null                                                // on attend encore
                }
            }
            // Once a decision is made, the slot is freed and the state resynced, but no new
            // capture can open in this same step.
            if (decision != null) { enAttente = null; suivre(maintenantMs, s); return decision }
        }

        suivre(maintenantMs, s)
        val st = station ?: return ActionExtrait.Rien
        val c = cible ?: return ActionExtrait.Rien
        if (enAttente != null) return ActionExtrait.Rien   // une capture est déjà en cours

        // 2) délai depuis le changement de cible + temps plancher d'écoute ininterrompue
        if (maintenantMs - debutCibleMs < (delaiS + dureeS) * 1000L) return ActionExtrait.Rien
        // suivre has just run, so an ad or stop in this snapshot sets interruptionMs to now and
        // blocks here. With defaults, this means a target stable 70 s (40 + 30) and 30 s of
        // unbroken play.
        if (maintenantMs - interruptionMs < dureeS * 1000L) return ActionExtrait.Rien

        // 3) le signal doit être PUR et long (jamais de pub)
        if (s.pcmS < dureeS * 0.95) return ActionExtrait.Rien

        // 4) barrière anti-spam selon le type de cible
        when (c) {
            is CibleExtrait.Code -> {
                // A code already kept elsewhere is copied into codesPris, so later steps skip it
                // without calling dejaGarde again.
                if (c in codesPris || dejaGarde(c)) { codesPris += c; return ActionExtrait.Rien }   // déjà pris : on n'y revient pas
            }
            CibleExtrait.SansTitre -> {
                val dernier = dernierSansTitreMs
                // This counts from the last unknown opened and is reset on a station change. With
                // 240 s, an unknown opened at 0 ms blocks others until 240000 ms.
                if (dernier != null && maintenantMs - dernier < intervalleSansTitreS * 1000L) return ActionExtrait.Rien
            }
        }

        // 5) ouvrir la fenêtre de capture
        if (c is CibleExtrait.Code) codesPris += c else dernierSansTitreMs = maintenantMs
        // The code is marked taken as soon as the capture opens, so an abandoned capture is never
        // retried this session.
        enAttente = Attente(st, c, maintenantMs, s.codeCourant)
        return ActionExtrait.Prendre(st, c, dureeS)
    }

    private fun suivre(maintenantMs: Long, s: SituationEcoute) {
        // Un changement de station ou de cible relance le chrono du délai.
        if (s.stationId != station || s.cible != cible) {
            // On oublie la cadence « inconnue » à chaque nouvelle station.
            if (s.stationId != station) dernierSansTitreMs = null
            station = s.stationId
            cible = s.cible
            debutCibleMs = maintenantMs
        }
        // Une pub, un arrêt ou l'absence de station marque une interruption.
        if (s.pub || !s.enLecture || s.stationId == null) interruptionMs = maintenantMs
    }

    /** Arrêt explicite : oublie l'état en cours et rend l'éventuelle capture en attente. */
    fun arreter(): Attente? {
        val orpheline = enAttente
        // codesPris and dernierSansTitreMs survive this. With station and cible null, the next
        // snapshot with a station restarts the delay.
        enAttente = null; station = null; cible = null
        return orpheline
    }

    companion object {
        const val DELAI_S = 40
        const val DUREE_S = 30
        const val INTERVALLE_SANS_TITRE_S = 240  // ~1 « inconnue » / 4 min
        const val ATTENTE_MAX_S = 240            // au-delà : attente périmée
    }
}
