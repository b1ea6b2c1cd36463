package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.EntreeHistorique
import fr.talraria.aceradios.coeur.HistoriqueLocal
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Titre
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File

// Historique des titres : en mémoire sur HistoriqueLocal, persisté sur disque à chaque écriture.
class StockHistorique(context: Context) {
    // Appelée en tâche de fond à chaque titre noté.
    @Volatile var copie: ((String, Titre, Long, Methode?) -> Unit)? = null
    // Filtre des titres techniques (station, artiste, titre) à ignorer.
    @Volatile var technique: ((String, String, String) -> Boolean)? = null

    private val fichier = File(context.filesDir, "historique.json")
    /**
     * A single-thread queue runs the file writes and copie calls one at a time.
     */
    private val ecriture = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val historique: HistoriqueLocal by lazy {
        // The first access reads the file and purges old entries. A missing file gives charger
        // null.
        HistoriqueLocal.charger(if (fichier.isFile) fichier.readText() else null).also {
            it.purger(System.currentTimeMillis() / 1000)
        }
    }
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow() // incrémentée à chaque écriture

    private fun sansTechniques(id: String, l: List<EntreeHistorique>): List<EntreeHistorique> {
        val predicate = technique ?: return l
        return l.filter { !predicate(id, it.artiste, it.titre) }
    }
    fun station(id: String): List<EntreeHistorique> = sansTechniques(id, synchronized(this) { historique.station(id) })
    fun toutes(): Map<String, List<EntreeHistorique>> =
        synchronized(this) { historique.stations() }.mapValues { (id, l) -> sansTechniques(id, l) }
    // Force la recomposition des observateurs de version.
    fun rafraichir() { _version.value++ }

    // Réécrit les identifiants de station selon les alias ; n'écrit que si quelque chose change.
    fun migrerAlias(alias: Map<String, String>) {
        // Serializing and queuing the write under the lock gives a snapshot consistent with the
        // in-memory state, written in the same order. The return exits migrerAlias, so nothing is
        // bumped or written.
        synchronized(this) {
            if (!historique.migrer(alias)) return
            val json = historique.serialiser()
            ecriture.launch {
                // Writing a temp file and then renaming it replaces the whole file, never a
                // half-written one.
                val tmp = File(fichier.parentFile, "historique.json.tmp")
                tmp.writeText(json); tmp.renameTo(fichier)
            }
        }
        _version.value++
    }

    // methode est transmise à copie ; facultative.
    fun noter(stationId: String, t: Titre, methode: Methode? = null) {
        // A filtered title is neither copied nor stored.
        if (technique?.invoke(stationId, t.artiste, t.titre) == true) return
        val now = System.currentTimeMillis()
        val nowSec = now / 1000
        // db falls back to now in seconds when the title has no start. A failing copie is
        // swallowed.
        copie?.let { f -> val db = t.debut ?: nowSec; ecriture.launch { runCatching { f(stationId, t, db, methode) } } }
        synchronized(this) {
            historique.noter(stationId, t, System.currentTimeMillis() / 1000)
            val json = historique.serialiser()
            ecriture.launch {
                val tmp = File(fichier.parentFile, "historique.json.tmp")
                tmp.writeText(json); tmp.renameTo(fichier)
            }
        }
        _version.value++
    }

    /** Ajoute à l'historique les titres datés lus sur le site pour [stationId], du plus ancien au plus récent. */
    fun depuisSite(stationId: String, titres: List<ApiSite.TitreAffiche>) {
        synchronized(this) {
            var notes = 0
            for (t in titres.asReversed()) {
                val debut = t.debut?.epochSecond ?: continue
                if (technique?.invoke(stationId, t.artiste, t.titre) == true) continue
                val titre = Titre(t.artiste, t.titre, debut, t.fin?.epochSecond, t.pochette)
                historique.noter(stationId, titre, debut); notes++
            }
            if (notes == 0) return
            val json = historique.serialiser()
            ecriture.launch {
                val tmp = File(fichier.parentFile, "historique.json.tmp")
                tmp.writeText(json); tmp.renameTo(fichier)
            }
        }
        _version.value++
    }
}
