package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.ReconnaissanceManuelle
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.extraits.ActionExtrait
import fr.talraria.aceradios.coeur.extraits.CibleExtrait
import fr.talraria.aceradios.coeur.extraits.PriseExtraits
import fr.talraria.aceradios.coeur.extraits.SituationEcoute

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 🎧 Lien entre la lecture et la prise d'extraits. Soumet la situation d'écoute (titre,
 * code, lecture, publicité) au bloc de décisions [PriseExtraits], puis exécute ses
 * décisions ici : prendre le son et le garder.
 */
class ExtraitsEcoute(
    private val app: RadiosApp,
    private val scope: CoroutineScope,
    private val station: () -> Station?,
    private val enLecture: () -> Boolean,
    private val pubEnCours: () -> Boolean,
) {
    private val prise = PriseExtraits()
    private var tache: Job? = null
    private var son: Pair<ShortArray, Long>? = null  // PCM pris en attente (début en ms)

    fun demarrer() {
        // Only one loop runs at a time. A second call while it is still active does nothing.
        if (tache?.isActive == true) return
        tache = scope.launch {
            while (true) {
                delay(PAS_MS)
                // A failing step is dropped, and the loop tries again after the next pause.
                runCatching { etape() }
            }
        }
    }

    fun arreter() {
        tache?.cancel()
        tache = null
        prise.arreter()?.let { garder(it) }  // l'extrait en cours part avant la coupure
    }

    private fun situation(): SituationEcoute {
        val st = station()
        // The title, read code and unknown code only count when they belong to the current
        // station.
        val t = EtatLecture.titre.value?.takeIf { it.stationId == st?.id }
        val rc = EtatLecture.codeCourant.value?.takeIf { it.first == st?.id }?.second
        val code = EtatLecture.codeInconnu.value?.takeIf { it.first == st?.id }
        val famille = st?.let { CodesTitres.famille(it) }
        val cible = when {
            // Without a station, or on a talk station, there is no target to capture.
            st == null || EtatLecture.parlee(st.id) -> null
            // Les codes priment les « sans titre »
            code != null && famille != null -> CibleExtrait.Code(famille, code.second)
            (rc == null || t != null) && ReconnaissanceManuelle.titreInconnu(t?.titre, st.nom) ->
                CibleExtrait.SansTitre
            else -> null
        }
        return SituationEcoute(
            stationId = st?.id,
            cible = cible,
            enLecture = enLecture(),
            pub = pubEnCours(),
            pcmS = CapturePcm.secondes(),
            titreReconnu = t?.methode == Methode.RECONNU,
            codeCourant = rc,
        )
    }

    private suspend fun etape() {
        // Arrêt immédiat quand le réglage est désactivé
        if (!app.extraits.reglages.value.garder) {
            prise.arreter()
            son = null
            return
        }
        val maintenant = System.currentTimeMillis()
        val enAttente = prise.enAttente  // lu avant l'étape
        val action = prise.etape(maintenant, situation()) { c ->
            app.extraits.pourCode(c.famille, c.code) != null
        }
        when (action) {
            is ActionExtrait.Prendre -> {
                // Extraction hors du thread principal
                val pcm = withContext(Dispatchers.Default) { CapturePcm.extrait(action.secondes) }
                // The start time goes back by the captured length. For example, 30 s taken at 100
                // 000 ms gives a start of 70 000 ms.
                son = pcm?.let { it to maintenant - action.secondes * 1000L }
            }
            ActionExtrait.Garder -> {
                // enAttente est capturé avant l'étape ; sans PCM en attente, rien n'est gardé
                enAttente?.let { garder(it) }
            }
            ActionExtrait.Abandonner -> son = null
            ActionExtrait.Rien -> Unit
        }
    }

    private fun garder(a: PriseExtraits.Attente) {
        val pcm = son?.first ?: return
        val debutMs = son?.second ?: return
        // The PCM is cleared before the save starts, so the same PCM is never stored twice.
        son = null
        // A "sans titre" target is stored without a family or code.
        val code = a.cible as? CibleExtrait.Code
        // The save runs on the application scope, so cancelling the loop in arreter does not
        // interrupt it.
        app.portee.launch {
            runCatching {
                app.extraits.ajouter(pcm, a.stationId, debutMs, code?.famille, code?.code)
            }
        }
    }

    companion object {
        private const val JOURNAL = "Extraits"
        const val PAS_MS = 2_000L
    }
}
