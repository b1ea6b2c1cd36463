package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.SonAttente
import fr.talraria.aceradios.coeur.SonsAttente
import fr.talraria.aceradios.reseau.ClientSite
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Les sons possibles pour l'alerte.
 *
 * On ne garde pas de liste codée en dur et on ne télécharge pas toute la collection :
 * le manifeste décrit, les fichiers arrivent un à un et restent en cache.
 */
class StockSons(private val context: Context, private val reglages: Reglages, private val site: ClientSite) {

    private val dossier = File(context.filesDir, "sons").apply { mkdirs() }
    private val fichierListe = File(dossier, "sons.json")
    private val verrou = Mutex()

    /**
     * Read on the constructing thread, before any refresh.
     */
    private val _sons = MutableStateFlow(lireListe())

    /** Ce qu'on sait, tout de suite ; le dernier manifeste lu s'il y en a un. */
    val sons: StateFlow<List<SonAttente>> = _sons.asStateFlow()

    private fun lireListe(): List<SonAttente> =
        if (fichierListe.isFile) SonsAttente.lire(fichierListe.readText()) else emptyList()

    /** Rafraîchit le manifeste. Sans réponse ou sans son lisible, on garde ce qu'on a déjà. */
    suspend fun actualiser() {
        // Stops concurrent refreshes from interleaving the file write and the flow update.
        verrou.withLock {
            val url = "${reglages.base.value}/sons/sons.json"
            val reponse = site.get(url)
            val lus = if (reponse.ok) SonsAttente.lire(reponse.corps) else emptyList()
            // A failed request or an unreadable manifest keeps both the file and the list. An
            // empty manifest never replaces a known one.
            if (lus.isEmpty()) return
            withContext(Dispatchers.IO) { fichierListe.writeText(reponse.corps) }
            _sons.value = lus
        }
    }

    /** Fichier local du son, téléchargé s'il ne l'est pas déjà. `null` si le téléchargement échoue. */
    suspend fun fichier(son: SonAttente): File? {
        // Only the last path segment names the cache file, so equal names share one entry.
        val cible = File(dossier, son.chemin.substringAfterLast('/'))
        // A zero-length file counts as absent and is fetched again.
        if (cible.isFile && cible.length() > 0) return cible
        // 8L * 1024 * 1024 = 8,388,608 bytes.
        return if (site.telecharger(son.chemin, cible, 8L * 1024 * 1024)) cible else null
    }
}
