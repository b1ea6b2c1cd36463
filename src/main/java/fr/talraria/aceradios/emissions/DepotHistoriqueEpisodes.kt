package fr.talraria.aceradios.emissions

import android.content.Context
import fr.talraria.aceradios.coeur.emissions.EpisodeEcoute
import fr.talraria.aceradios.coeur.emissions.HistoriqueEcoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Dépôt de l'historique d'écoute du lecteur, rangé dans un magasin clé-valeur.
 *
 * [liste] ne reflète qu'une valeur déjà écrite : l'état mémoire ne diverge
 * pas du magasin ([restaurer] ne réécrit que si la valeur a changé).
 */
class DepotHistoriqueEpisodes(private val magasin: MagasinCles) {

    /**
     * This constructor stores the history in preferences through MagasinPreferences.
     */
    constructor(context: Context) : this(MagasinPreferences(context))

    private val _liste = MutableStateFlow(HistoriqueEcoute.lire(magasin.lire(CLE)))

    /** L'historique d'écoute. */
    val liste: StateFlow<List<EpisodeEcoute>> = _liste.asStateFlow()

    /** Note [e] dans l'historique et l'enregistre si la liste a changé. */
    @Synchronized
    fun noter(e: EpisodeEcoute) {
        val nouveau = HistoriqueEcoute.noter(_liste.value, e)
        // Noting without a change writes nothing.
        if (nouveau == _liste.value) return
        // The store is written before the flow, so liste only shows saved values.
        magasin.ecrire(CLE, HistoriqueEcoute.ecrire(nouveau))
        _liste.value = nouveau
    }

    /** Remet la liste [avant] ; une liste vide efface la clé. */
    @Synchronized
    fun restaurer(avant: List<EpisodeEcoute>) {
        if (avant == _liste.value) return
        // An empty list removes the key instead of storing an empty serialization, the same as
        // effacer.
        magasin.ecrire(CLE, if (avant.isEmpty()) null else HistoriqueEcoute.ecrire(avant))
        _liste.value = avant
    }

    /** Efface tout. */
    @Synchronized
    fun effacer() {
        magasin.ecrire(CLE, null)
        _liste.value = emptyList()
    }

    companion object {
        /** Clé du magasin. */
        const val CLE = "historique"
    }
}
