package fr.talraria.aceradios.rappels

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import fr.talraria.aceradios.coeur.RappelEmission
import fr.talraria.aceradios.coeur.grilles.Diffusion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.TimeUnit

// Rappels d'émissions : mémorisation des émissions armées + planification via WorkManager.
// Le flux `cles` (clés `stationId|debutS`) pilote l'état des cloches de la timeline. L'état est
// chargé depuis les préférences au 1er accès (seuls les rappels encore futurs sont gardés) puis
// mis à jour et persisté à chaque poser/retirer.
object RappelsEmission {
    private const val FICHIER = "rappels"
    private const val CLE = "attente"   // clés brutes en attente (futures)
    /**
     * Loaded lazily by cles(); poser and retirer go through cles() so stored keys are read before
     * being changed.
     */
    private val _cles = MutableStateFlow<Set<String>?>(null)   // null = état des rappels actifs pas encore chargé

    fun cles(c: Context): StateFlow<Set<String>> {
        if (_cles.value == null) {
            // Past keys, and keys whose time does not parse (read as 0), are dropped from memory.
            // Preferences keep them until the next write.
            val actives = lire(c).filterTo(HashSet()) { debut(it) > maintenant() }
            _cles.value = actives
        }
        @Suppress("UNCHECKED_CAST")
        return _cles as StateFlow<Set<String>>
    }

    // Arme un rappel pour l'émission (no-op si aucun déclenchement n'est possible). Renvoie true si armé.
    fun poser(c: Context, stationId: String, stationNom: String, d: Diffusion): Boolean {
        // A null trigger means nothing is scheduled or stored, and the caller gets false.
        val delai = RappelEmission.declenchement(d.debut, maintenant()) ?: return false
        val cle = RappelEmission.cle(stationId, d.debut)
        val entrees = Data.Builder()
            .putString(RappelWorker.STATION, stationId).putString(RappelWorker.NOM, stationNom)
            .putString(RappelWorker.TITRE, d.titre).putLong(RappelWorker.DEBUT, d.debut)
            .build()
        val requete = OneTimeWorkRequest.Builder(RappelWorker::class.java)
            .setInputData(entrees)
            .setInitialDelay(delai - maintenant(), TimeUnit.SECONDS)
            .build()
        // REPLACE: arming the same emission again replaces the earlier request, so only one
        // notification fires.
        WorkManager.getInstance(c).enqueueUniqueWork(cle, ExistingWorkPolicy.REPLACE, requete)
        ecrire(c, cles(c).value + cle)
        return true
    }

    fun retirer(c: Context, stationId: String, debutS: Long) {
        val cle = RappelEmission.cle(stationId, debutS)
        WorkManager.getInstance(c).cancelUniqueWork(cle)
        ecrire(c, cles(c).value - cle)
    }

    /**
     * substringAfterLast keeps parsing right if the station id contains '|', e.g. "a|b|1200" gives
     * 1200.
     */
    private fun debut(cle: String) = cle.substringAfterLast('|').toLongOrNull() ?: 0L
    private fun maintenant(): Long = System.currentTimeMillis() / 1000

    private fun lire(c: Context): Set<String> =
        c.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).getStringSet(CLE, emptySet()) ?: emptySet()

    private fun ecrire(c: Context, cles: Set<String>) {
        // Memory is updated at once, while the preferences write is asynchronous.
        _cles.value = cles
        c.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).edit().putStringSet(CLE, cles).apply()
    }
}
