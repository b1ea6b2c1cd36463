/*
 * Keeps the listener's custom emissions in a StateFlow loaded from shared preferences, and sends
 * every change through modifier, which applies a list transform under a lock, saves the serialized
 * result only when it differs, then publishes it.
 */
package fr.talraria.aceradios.emissions

import android.content.Context
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Émissions construites par l'auditeur. */
class DepotEmissionsPerso(context: Context) {
    private val preferences = context.getSharedPreferences("emissions", Context.MODE_PRIVATE)

    private val _liste = MutableStateFlow(EmissionsPerso.lire(preferences.getString(CLE, null)))
    val liste: StateFlow<List<Emission>> = _liste.asStateFlow()

    fun emission(id: String): Emission? = _liste.value.firstOrNull { it.id == id }

    /** Ajout par id : une émission de même id est remplacée, jamais en double. */
    fun ajouter(e: Emission) = modifier { l ->
        if (l.any { it.id == e.id }) l.map { if (it.id == e.id) e else it } else l + e
    }

    fun retirer(id: String) = modifier { it.filterNot { e -> e.id == id } }

    /**
     * The lock on this stops two concurrent changes from both transforming the same old list,
     * which would lose one of them.
     */
    private fun modifier(f: (List<Emission>) -> List<Emission>) = synchronized(this) {
        val nouvelle = f(_liste.value)
        // An unchanged list, such as retirer with an unknown id, causes neither a write nor a new
        // StateFlow value.
        if (nouvelle != _liste.value) {
            val editeur = preferences.edit()
            editeur.putString(CLE, EmissionsPerso.ecrire(nouvelle))
            editeur.apply()
            _liste.value = nouvelle
        }
    }

    companion object {
        const val CLE = "perso"
    }
}
