package fr.talraria.aceradios.emissions

import android.content.Context
import fr.talraria.aceradios.coeur.emissions.EntreeFile
import fr.talraria.aceradios.coeur.emissions.FileEcoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Source de vérité unique de la file d'écoute, persistée d'un bloc dans un
 * [MagasinCles] sous la clé [CLE].
 */
class DepotFileEcoute(
    private val magasin: MagasinCles,
) {
    private val _file = MutableStateFlow(magasin.lire(CLE).let(FileEcoute::lire))
    val file: StateFlow<List<EntreeFile>> = _file.asStateFlow()

    /** Magasin par défaut : les préférences de [context]. */
    constructor(context: Context) : this(MagasinPreferences(context))

    fun contient(episode: String, cle: String?): Boolean = _file.value.any { it.estCet(episode, cle) }

    fun ajouter(e: EntreeFile) = modifier { FileEcoute.ajouter(it, e) }

    /** Ajoute toutes les entrées en une seule écriture. */
    fun ajouterTout(l: List<EntreeFile>) = modifier { f -> l.fold(f, FileEcoute::ajouter) }

    fun retirer(episode: String, cle: String? = null) = modifier { FileEcoute.retirer(it, episode, cle) }

    fun deplacer(index: Int, decalage: Int) = modifier { FileEcoute.deplacer(it, index, decalage) }

    /** Remet [e] à la position [index]. */
    fun remettre(e: EntreeFile, index: Int) = modifier { FileEcoute.remettre(it, e, index) }

    /** Retire les drapeaux « nouveau ». */
    fun annulerNouveaux() = modifier(FileEcoute::sansNouveaux)

    fun vues() = modifier(FileEcoute::vues)

    fun remplacer(l: List<EntreeFile>) = modifier { l }

    /**
     * Read-modify-write under the lock, so concurrent calls cannot drop each other's change.
     */
    private fun modifier(f: (List<EntreeFile>) -> List<EntreeFile>) = synchronized(this) {
        val nouvelle = f(_file.value)
        // An equal list writes nothing, for example remplacer with the current list.
        if (nouvelle != _file.value) {
            // An empty file is stored as null instead of being serialized.
            magasin.ecrire(CLE, if (nouvelle.isEmpty()) null else FileEcoute.ecrire(nouvelle))
            _file.value = nouvelle
        }
    }

    companion object {
        const val CLE = "file"
    }
}
