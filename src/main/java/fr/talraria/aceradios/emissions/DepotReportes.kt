package fr.talraria.aceradios.emissions

import android.content.Context
import fr.talraria.aceradios.coeur.emissions.EpisodeReporte
import fr.talraria.aceradios.coeur.emissions.ReportsEpisodes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Détient la liste des épisodes reportés et la persiste dans un [MagasinCles].
 *
 * Toute modification applique la mutation pure de [ReportsEpisodes] à la liste courante,
 * puis réinscrit le résultat dans le magasin seulement s'il a changé.
 */
class DepotReportes(private val magasin: MagasinCles) {

    /** Construit le dépôt sur les préférences du Context. */
    constructor(context: Context) : this(MagasinPreferences(context))

    /**
     * Read from the store once, at construction; after that only modifier updates it.
     */
    private val _liste = MutableStateFlow(ReportsEpisodes.lire(magasin.lire(CLE)))

    val liste: StateFlow<List<EpisodeReporte>> = _liste.asStateFlow()

    /** Reporte un épisode et persiste, si la liste change vraiment. */
    fun reporter(e: EpisodeReporte) = modifier { ReportsEpisodes.reporter(it, e) }

    /** Retire un épisode et persiste, si la liste change vraiment. */
    fun retirer(emission: String, episode: String, cle: String? = null) =
        modifier { ReportsEpisodes.retirer(it, emission, episode, cle) }

    /** Retire tous les épisodes d'une émission et persiste, si la liste change vraiment. */
    fun retirerDe(emission: String) = modifier { liste -> liste.filter { it.emission != emission } }

    /** Remet un épisode à la position donnée et persiste, si la liste change vraiment. */
    fun remettre(e: EpisodeReporte, index: Int) = modifier { liste -> ReportsEpisodes.remettre(liste, e, index) }

    /** Vrai si l'épisode est déjà reporté. */
    fun contient(emission: String, episode: String, cle: String? = null): Boolean =
        ReportsEpisodes.contient(_liste.value, emission, episode, cle)

    /** Remplace la liste en bloc et persiste, si elle diffère de l'actuelle. */
    fun remplacer(l: List<EpisodeReporte>) = modifier { l }

    /**
     * Cœur partagé : applique la mutation à la liste courante, puis persiste et publie
     * le résultat seulement s'il diffère. Sérialisé pour que les modifications ne se croisent pas.
     */
    private fun modifier(f: (List<EpisodeReporte>) -> List<EpisodeReporte>) {
        // Read, transform and write share one lock, so two concurrent changes cannot overwrite
        // each other's result.
        synchronized(this) {
            val courant = _liste.value
            val nouvelle = f(courant)
            // List equality compares elements, so a change that alters nothing neither writes to
            // the store nor re-emits.
            if (nouvelle != courant) {
                // An empty list is stored as null rather than as a serialized empty list.
                magasin.ecrire(CLE, if (nouvelle.isEmpty()) null else ReportsEpisodes.ecrire(nouvelle))
                // Published after the write, so if the write throws, observers keep the previous
                // list.
                _liste.value = nouvelle
            }
        }
    }

    /**
     * Changing this key leaves lists already saved under the old key unread.
     */
    companion object { const val CLE = "reportes" }
}
