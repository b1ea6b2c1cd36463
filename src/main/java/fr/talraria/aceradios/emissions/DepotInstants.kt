package fr.talraria.aceradios.emissions

import android.content.Context
import fr.talraria.aceradios.coeur.emissions.InstantRetenu
import fr.talraria.aceradios.coeur.emissions.InstantsRetenus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Dépôt des instants retenus, jumeau d'[DepotHistoriqueEpisodes].
 *
 * Un magasin clé-valeur garde la liste, chaque écriture remplace la valeur,
 * et [liste] reflète une valeur déjà écrite, sans divergence.
 *
 * L'horloge, en secondes, date la création d'un instant
 * ([InstantsRetenus.identifiant]) ; elle est injectable.
 */
class DepotInstants(
    private val magasin: MagasinCles,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
) {

    constructor(context: Context) : this(MagasinPreferences(context))

    private val _liste = MutableStateFlow(InstantsRetenus.lire(magasin.lire(CLE)))

    /** Les instants retenus. */
    val liste: StateFlow<List<InstantRetenu>> = _liste.asStateFlow()

    /**
     * Retient l'instant [tMs] de la diffusion [cle].
     * Renvoie l'instant retenu, à afficher sans relire la liste.
     */
    fun retenir(
        cle: String,
        emission: String,
        titre: String,
        tMs: Long,
        exact: Boolean,
        fichierMs: Long?,
        annonceeMs: Long?,
        note: String,
    ): InstantRetenu {
        // The creation time is read once in seconds and used for both the identifier and the
        // stored field.
        val crees = horloge()
        val instant = InstantRetenu(
            InstantsRetenus.identifiant(cle, tMs, crees),
            cle,
            emission,
            titre,
            tMs,
            exact,
            fichierMs,
            annonceeMs,
            InstantsRetenus.note(note),
            crees,
        )
        // Only this list update holds the lock.
        modifier { InstantsRetenus.ajouter(it, instant) }
        return instant
    }

    /** Retire un instant : l'instant retiré et l'indice qu'il tenait. */
    @Synchronized
    fun retirer(id: String): Pair<InstantRetenu, Int>? {
        val liste = _liste.value
        // A missing id, or a retirer that gives null, returns null and writes nothing.
        val instant = liste.firstOrNull { it.id == id } ?: return null
        val retrait = InstantsRetenus.retirer(liste, id) ?: return null
        // retrait.first is the new list and retrait.second is the old index, which remettre can
        // use to put the instant back.
        garder(retrait.first)
        return instant to retrait.second
    }

    /** Remet un instant retiré à sa place. */
    fun remettre(i: InstantRetenu, place: Int) = modifier { InstantsRetenus.remettre(it, i, place) }

    /** Enregistre une note sur un instant. */
    fun changerNote(id: String, note: String) = modifier { InstantsRetenus.avecNote(it, id, note) }

    // The lock covers both reading the current list and saving it, so concurrent changes cannot
    // overwrite each other.
    @Synchronized
    private fun modifier(f: (List<InstantRetenu>) -> List<InstantRetenu>) = garder(f(_liste.value))

    // Unlocked, so call it only while holding the lock. An equal list skips the write.
    private fun garder(l: List<InstantRetenu>) {
        if (l == _liste.value) return
        magasin.ecrire(CLE, InstantsRetenus.ecrire(l))
        _liste.value = l
    }

    companion object {
        /** Clé du magasin. */
        const val CLE = "instants"
    }
}
