package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.BaseAce
import fr.talraria.aceradios.coeur.Empreintes
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 🧠📚 L'apprentissage d'un titre. Quand un titre est identifié par une méthode fiable et
 * correspond aux critères d'apprenance, on attend le moment prévu, on capture une fenêtre
 * audio, on en calcule les empreintes, puis on les mémorise en local et/ou dans la base partagée.
 *
 * Défenses de qualité :
 *  - on n'apprend QUE si la méthode fait partie des méthodes fiables ;
 *  - avant chaque étape on re-vérifie que le titre n'a pas changé entre-temps ;
 *  - un titre déjà connu en local et non à contribuer n'est pas ré-appris.
 */
class ApprentissageBase(
    private val app: RadiosApp,
    private val scope: CoroutineScope,
    private val station: () -> Station?,
    private val enLecture: () -> Boolean,
    private val pubEnCours: () -> Boolean,
) {
    private var tache: Job? = null

    fun surTitre(s: Station, t: Titre, methode: Methode) {
        // Only one learning runs at a time; any new title cancels the pending one, even when it
        // will not be learned.
        tache?.cancel()
        if (methode !in BaseAce.METHODES_FIABLES || !BaseAce.apprenable(t, s.nom)) return
        tache = scope.launch {
            val nouveau = app.baseAce.contribue() && !app.baseAce.dejaAppris(t)
            val dejaLocal = withContext(Dispatchers.IO) {
                // A failed local lookup counts as already known, so nothing is written locally
                // and, if nothing is new for the shared base, the task stops.
                runCatching { app.local.nombrePour(t) >= 1 }.getOrDefault(true)
            }
            // Rien à envoyer et déjà connu en local : inutile de continuer.
            if (!nouveau && dejaLocal) return@launch
            val maintenant = System.currentTimeMillis() / 1000
            val fin = BaseAce.quandApprendre(t, maintenant) ?: return@launch
            // If the planned moment has already passed, the delay returns at once.
            delay((fin - maintenant) * 1000)           // attendre le moment prévu pour apprendre
            if (!toujours(s, t)) return@launch
            delay(20500L)                              // laisser passer la fenêtre de capture
            if (!toujours(s, t)) return@launch
            val pcm = CapturePcm.mono8k(20.0) ?: return@launch
            val empreintes = withContext(Dispatchers.Default) { Empreintes.calculer(pcm) }
            // Capture start, 20 s before now. Position is seconds into the track at that moment,
            // e.g. debut 1000 and depuis 1130 give 130; values outside 0..3600 become null.
            val depuis = System.currentTimeMillis() / 1000 - 20
            val position = t.debut?.let { (depuis - it).toInt() }?.takeIf { it in 0..3600 }
            // mémorise en local d'abord si on ne l'a pas encore
            if (!dejaLocal) withContext(Dispatchers.IO) {
                runCatching { app.local.apprendre(t, empreintes, 20, s.id, position, methode) }
            }
            // Duration in seconds at 8000 samples per second, e.g. 160000 samples give 20.0.
            if (nouveau) app.baseAce.apprendre(t, methode, empreintes, pcm.size / 8000.0, s.id, position)
        }
    }

    /** La piste est-elle toujours celle jouée sur la même station, et toujours en lecture ? */
    private fun toujours(s: Station, t: Titre): Boolean =
        station()?.id == s.id && EtatLecture.titre.value?.titre?.cle == t.cle &&
            enLecture() && !pubEnCours()

    fun arreter() { tache?.cancel(); tache = null }
}
