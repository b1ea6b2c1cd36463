package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.Diffuses
import fr.talraria.aceradios.coeur.TitreDiffuse
import fr.talraria.aceradios.reseau.ClientSite
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Titres diffusés : avec cache disque (copie servie telle quelle si récente),
 *  repli sur le cache en cas d'échec, puis fusion avec l'historique local. */
class DepotDiffuses(
    private val context: Context,
    private val reglages: Reglages,
    private val historique: StockHistorique,
    private val clientSite: ClientSite,
    private val technique: (station: String, artiste: String, titre: String) -> Boolean = { _, _, _ -> false },
) {

    private companion object {
        /** Fenêtre couverte, en secondes. */
        const val DUREE_STATION_S = 7 * 24 * 3600L
        /** Au-delà, on interroge le réseau ; en deçà on garde la copie disque. */
        const val CACHE_MS = 5 * 60_000L
    }

    private val dossier = File(context.cacheDir, "diffuses").apply { mkdirs() }

    suspend fun station(id: String): List<TitreDiffuse> =
        charger(listOf(id), DUREE_STATION_S, "station")

    /** Hors-ligne : la copie disque seule (si elle existe), sinon une liste vide. */
    suspend fun stationEnCache(id: String): List<TitreDiffuse> = withContext(Dispatchers.IO) {
        // Found only when `id` matches the `ids=` value that `charger` used to name the file.
        val f = File(dossier, "${nomCache(id, "station")}.json")
        f.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
            ?.let { Diffuses.lire(it).filterNot { x -> technique(x.station, x.artiste, x.titre) } }
            ?: emptyList()
    }

    /** Nom de fichier de cache, propre à un lot d'identifiants et à une période. */
    private fun nomCache(lot: String, nomPeriode: String) =
        Integer.toHexString("$lot|$nomPeriode".hashCode())

    /** Une requête par URL de lot, puis fusion avec l'historique local ; `bas` est arrondi à la minute. */
    private suspend fun charger(ids: List<String>, duree: Long, nomPeriode: String): List<TitreDiffuse> {
        // Start of the window, not the current time: at 1_000_000 s, 1_000_000 − 604_800 =
        // 395_200.
        val now = (System.currentTimeMillis() / 1000) - duree
        // Rounds down to the minute: 395_200 becomes 395_160.
        val bas = (now / 60) * 60
        val bruts = mutableListOf<TitreDiffuse>()
        for (url in Diffuses.urls(reglages.base.value, ids, bas)) {
            // Only the `ids=` value names the file, so the name stays the same across calls even
            // when the rest of the URL changes.
            val racine = url.substringAfter("ids=").substringBefore('&') // nom de cache stable…
            val f = File(dossier, "${nomCache(racine, nomPeriode)}.json") // …par lot ET par période
            val etag = File(dossier, "${nomCache(racine, nomPeriode)}.etag")

            // Cache neuf (mtime récent) : on sert la copie sans frapper l'API.
            // Sinon, GET (conditionnelle par ETag si une copie existe) : 304 rafraîchit
            // la date de la copie, une réponse valide la réécrit, un échec garde la copie.
            val corps = if (f.isFile && System.currentTimeMillis() - f.lastModified() < CACHE_MS)
                withContext(Dispatchers.IO) { f.readText() }
            else {
                val cache = withContext(Dispatchers.IO) { if (f.isFile) f.readText() else null }
                // An ETag is sent only when a copy exists, because a 304 needs a body to serve.
                val etagConnu = if (cache != null)
                    withContext(Dispatchers.IO) { if (etag.isFile) etag.readText() else null } else null
                val rep = clientSite.get(url, etagConnu)
                when {
                    rep.code == 304 && cache != null -> {
                        // Touching the mtime restarts the five-minute window without rewriting the
                        // body.
                        withContext(Dispatchers.IO) { f.setLastModified(System.currentTimeMillis()) }
                        cache
                    }
                    rep.ok -> withContext(Dispatchers.IO) {
                        f.writeText(rep.corps)
                        // A reply without an ETag removes the old one, so the next request is
                        // never conditioned on a tag that no longer matches the stored body.
                        rep.etag?.let { etag.writeText(it) } ?: etag.delete()
                        rep.corps
                    }
                    else /* échec */ -> cache
                }
            }
            // Null only when the request failed and no copy exists; that lot is skipped and the
            // others are still merged.
            if (corps != null) {
                // Filet technique : on écarte les entrées signalées comme techniques.
                bruts += Diffuses.lire(corps).filterNot { technique(it.station, it.artiste, it.titre) }
            }
        }
        // Historique local par station, fusionné avec les diffusions.
        val hist = ids.associateWith { historique.station(it) }
        return Diffuses.fusionner(bruts, hist, bas)
    }
}
