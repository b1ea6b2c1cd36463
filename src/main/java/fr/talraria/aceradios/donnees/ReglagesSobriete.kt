/*
 * Keeps the economy-mode flag in the "reglages" preferences, mirrored in a StateFlow, and turns
 * base cadences and durations into the values for the current mode through Sobriete.
 */
package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.Sobriete
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Mode économe : cadences et durées de cache allongées, préchargement coupé ([Sobriete]). */
class ReglagesSobriete(context: Context) {

    private val p = context.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    /**
     * Starts from the stored flag, or Sobriete.DEFAUT_ECONOME when none was saved.
     */
    private val _econome = MutableStateFlow(p.getBoolean("econome", Sobriete.DEFAUT_ECONOME))
    val econome: StateFlow<Boolean> = _econome.asStateFlow()

    /**
     * cadenceMs, duree and prechargement read the flow's current value, so a change made here
     * applies from their next call.
     */
    fun changerEconome(v: Boolean) {
        p.edit { putBoolean("econome", v) }
        _econome.value = v
    }

    /** Une cadence de [secondes], en millisecondes, selon le mode. */
    fun cadenceMs(secondes: Long): Long = Sobriete.cadence(secondes, econome.value) * 1000

    /** Une durée de [secondes], en secondes, selon le mode. */
    fun duree(secondes: Long): Long = Sobriete.duree(secondes, econome.value)

    /** Préchargement du titre suivant. */
    val prechargement: Boolean get() = Sobriete.prechargement(econome.value)
}
