package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.reseau.Reponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lecture de l'historique officiel : cadence par source, pauses après un échec,
 * source de repli lue par l'appareil.
 *
 * Un tour annulé en cours de route remet l'état d'avant s'il n'a pas été changé entre-temps.
 */
class LecturesOfficielles(
    private val horloge: () -> Long,
    // Vrai pour une entrée à écarter (id, artiste, titre).
    private val ecarte: (String, String, String) -> Boolean = { _, _, _ -> false },
    private val requete: suspend (String) -> Reponse,
) {
    data class Lecture(val etat: EtatOfficiel, val lues: List<HistoriqueOfficiel.Entree>?)

    private val verrou = Mutex()
    private val pauses = HashMap<String, Pair<Long, Int>>()
    private val _etats = MutableStateFlow<Map<String, EtatOfficiel>>(emptyMap())
    val etats: StateFlow<Map<String, EtatOfficiel>> = _etats.asStateFlow()

    fun noter(id: String, e: EtatOfficiel) = _etats.update { it + (id to e) }

    /** Refiltre les entrées en cache de [id] avec [ecarte]. Le stamp `luLe` est conservé
     *  pour ne pas toucher à la cadence. */
    fun refiltrer(id: String) = _etats.update { carte ->
        val courant = carte[id] ?: return@update carte
        carte + (id to courant.copy(entrees = courant.entrees.filter {
            !ecarte(id, it.artiste, it.titre)
        }))
    }

    suspend fun lire(
        id: String,
        src: HistoriqueOfficiel.Source,
        forcer: Boolean = false,
        intervalle: Long? = null,
        nom: String = "",
    ): Lecture {
        val maintenant = horloge()
        val officiel = _etats.value[id]
        // Le repli n'est retenu que s'il est lu par l'appareil.
        val repli = src.repli?.takeIf { it.parAppareil }
        var enCours: EtatOfficiel? = null
        verrou.withLock {
            val intervalleS = if (forcer) 60L else intervalle ?: src.intervalleS
            if (!HistoriqueOfficiel.aRelire(officiel?.luLe, maintenant, intervalleS, forcer)) {
                return Lecture(officiel!!, null)
            }
            // Ni la source ni son repli ne sont encore disponibles : on reste en pause.
            val echeance = pauses[src.nom]?.first ?: 0L
            // With no fallback this is Long.MAX_VALUE, so only the source's own pause counts; a
            // pause holds only while both are paused.
            val echeanceRepli = repli?.let { pauses[it.nom]?.first ?: 0L } ?: Long.MAX_VALUE
            if (maintenant < minOf(echeance, echeanceRepli)) {
                val e = officiel ?: EtatOfficiel(src, "pause")
                noter(id, e)
                return Lecture(e, null)
            }
            // Marque la lecture en cours en gardant les entrées connues.
            val cible = officiel?.takeIf { it.etat == "ok" }
                ?: EtatOfficiel(src, "lecture", officiel?.entrees ?: emptyList())
            // luLe is stamped before fetching, so a concurrent call sees this fresh read, not the
            // stale one.
            val prise = cible.copy(luLe = maintenant)
            enCours = prise
            noter(id, prise)
        }
        try {
            // Reread under the lock, since another call may have set a pause since the first
            // check.
            val echeance = verrou.withLock { pauses[src.nom]?.first } ?: 0L
            // A paused source gives code 0 and no entries, so the fallback is tried.
            var (code, proposees) = if (maintenant >= echeance) lireSource(id, src, maintenant, nom) else 0 to null
            var entreesPropres = proposees?.let { it to src }
            if (repli != null && proposees.isNullOrEmpty()) {
                val echeanceRepli = verrou.withLock { pauses[repli.nom]?.first } ?: 0L
                if (maintenant >= echeanceRepli) {
                    val (codeRepli, luesRepli) = lireSource(id, repli, maintenant, nom)
                    if (!luesRepli.isNullOrEmpty()) entreesPropres = luesRepli to repli
                    // An empty list from the source still counts as entries: the state is "ok" and
                    // this code is not taken.
                    if (entreesPropres == null) code = codeRepli
                }
            }
            val source = entreesPropres?.second ?: src
            val etat = when {
                entreesPropres != null -> "ok"
                // Code 0 means no response or a paused source.
                code != 0 -> "indisponible"
                else -> "hors_ligne"
            }
            val fraiche = EtatOfficiel(source, etat, entreesPropres?.first ?: officiel?.entrees ?: emptyList(), maintenant)
            noter(id, fraiche)
            return Lecture(fraiche, entreesPropres?.first)
        } catch (e: CancellationException) {
            // Remet l'état d'avant si la lecture en cours est toujours celle notée.
            withContext(NonCancellable) {
                verrou.withLock {
                    // Restores only if the entry is still the very instance noted by this call; if
                    // another call noted a state since, it is kept. With no earlier state, the
                    // entry is removed.
                    _etats.update { c -> if (c[id] === enCours) if (officiel != null) c + (id to officiel) else c - id else c }
                }
            }
            throw e
        }
    }

    private suspend fun lireSource(
        id: String,
        src: HistoriqueOfficiel.Source,
        maintenant: Long,
        nom: String,
    ): Pair<Int, List<HistoriqueOfficiel.Entree>?> {
        val corps = try {
            requete(HistoriqueOfficiel.adresse(src.url!!, maintenant))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // L'extraction se fait sur Dispatchers.Default, sans tenir le verrou.
        val lues = corps
            ?.takeIf { it.code == 200 && it.corps.length <= 1_048_576 }
            ?.let { withContext(Dispatchers.Default) {
                HistoriqueOfficiel.extraire(src.extraction, it.corps, id, maintenant, nom)
                    ?.filter { e -> !ecarte(id, e.artiste, e.titre) }
            } }
        verrou.withLock {
            if (lues != null) pauses.remove(src.nom) else {
                // n counts failures in a row; a success removes it. With n = 1 the delay is
                // PAUSES[0], and past the table's size it stays on the last step.
                val n = (pauses[src.nom]?.second ?: 0) + 1
                // Pause fixe de 3600 sur un 403 ou un 429, sinon le cran suivant de PAUSES.
                val delaiS = if (corps?.code == 403 || corps?.code == 429) 3_600L
                else HistoriqueOfficiel.PAUSES[minOf(n, HistoriqueOfficiel.PAUSES.size) - 1]
                pauses[src.nom] = maintenant + delaiS to n
            }
        }
        return (corps?.code ?: 0) to lues
    }
}
