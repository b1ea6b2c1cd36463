/*
 * Decides whether to show the separation warning and remembers once the user has acknowledged it.
 * At construction it builds an AvertissementSeparation rule from three inputs: a "compris" flag
 * backed by preferences, whether the app was updated since install, and the aDesDonnees provider,
 * which is called only once. The rule's aMontrer seeds a StateFlow, and compris() records the
 * acknowledgement and then forces that flow to false.
 */
package fr.talraria.aceradios.donnees

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.AvertissementSeparation
import fr.talraria.aceradios.coeur.MemoireAvertissement
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Dépôt Android de l'avertissement de séparation, persisté dans des préférences. */
class DepotAvertissementSeparation(
    contexte: Context,
    aDesDonnees: () -> Boolean,
) {
    private val preferences: SharedPreferences =
        contexte.getSharedPreferences("avertissement-separation", Context.MODE_PRIVATE)

    private val regle =
        AvertissementSeparation(
            object : MemoireAvertissement {
                // Each get and set goes straight to the preferences with no cached copy, and an
                // absent key reads as false.
                override var compris: Boolean
                    get() = preferences.getBoolean(COMPRIS, false)
                    set(v) = preferences.edit { putBoolean(COMPRIS, v) }
            },
            estMiseAJour(contexte),
            aDesDonnees(),
        )

    /**
     * This holds the value computed once at construction, and only compris() changes it
     * afterwards.
     */
    private val _aMontrer = MutableStateFlow(regle.aMontrer)
    val aMontrer: StateFlow<Boolean> = _aMontrer.asStateFlow()

    fun compris() {
        regle.compris()
        _aMontrer.value = false
    }

    /**
     * Vrai si l'application a été mise à jour depuis son installation, d'après les dates du
     * paquet ; faux en cas d'échec.
     */
    private fun estMiseAJour(contexte: Context): Boolean =
        runCatching {
            val info = contexte.packageManager.getPackageInfo(contexte.packageName, 0)
            // The comparison is strict because a fresh install has equal times, so it reports
            // false.
            info.lastUpdateTime > info.firstInstallTime
        }.getOrDefault(false)

    companion object {
        const val COMPRIS = "compris"
    }
}
