package fr.talraria.aceradios.lecture

import android.content.Context
import fr.talraria.aceradios.coeur.CacheJaquettes
import fr.talraria.aceradios.coeur.MusicBrainz
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.reseau.ClientMusicBrainz
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cherche la jaquette d'un titre via l'API MusicBrainz (métadonnées) puis
 * le Cover Art Archive (image), avec un cache persistant
 * ([CacheJaquettes]).
 *
 * Une [Trouvaille] est mémorisée à chaque résolution aboutie : le cache
 * d'URL ne contient que l'URL, [trouvaille] garde en plus les MBID du
 * disque ayant fourni l'image pour la résolution la plus récente.
 *
 * Implémente [SourcePochette].
 */
class ResolveurJaquettes(context: Context, private val client: ClientMusicBrainz) : SourcePochette {

    data class Trouvaille(val cle: String, val url: String, val releaseGroup: String, val recording: String?)

    override val nom = "MusicBrainz + Cover Art Archive"

    override suspend fun chercher(artiste: String, titre: String): String? = coverArt(artiste, titre)

    /**
     * Only set on a successful resolution and never cleared on a miss, so cle tells which title it
     * belongs to.
     */
    @Volatile var trouvaille: Trouvaille? = null
        private set

    /**
     * Prédicat consulté avant toute image mise en cache ou servie : retourne
     * vrai si la fiche (artiste, titre, url) est exclue. Peut être remplacé
     * depuis un autre thread que celui de la résolution — d'où le volatil.
     */
    @Volatile var exclue: (artiste: String, titre: String, url: String) -> Boolean = { _, _, _ -> false }

    private val fichierCache = File(context.filesDir, "jaquettes.json")
    private val verrou = Mutex()
    private var cache: CacheJaquettes? = null

    private suspend fun cache(): CacheJaquettes = cache ?: withContext(Dispatchers.IO) {
        CacheJaquettes.charger(fichierCache.takeIf { it.isFile }?.readText())
    }.also { cache = it }

    /**
     * The lock serialises loading, lookup, network calls and the file write, so a second call for
     * the same title waits and then reads the cached result.
     */
    suspend fun coverArt(artiste: String, titre: String): String? = verrou.withLock {
        val cache = cache()
        // Timestamp in seconds since the epoch.
        val maintenant = System.currentTimeMillis() / 1000
        cache.lire(artiste, titre, maintenant)?.let { entree ->
            val url = entree.url
            // Une URL exclue est traitée comme une absence : elle déclenche
            // la résolution ci-dessous.
            if (url == null || !exclue(artiste, titre, url)) return url
        }
        val reponse = client.rechercher(artiste, titre)
        // A failed search returns without caching anything.
        if (!reponse.ok) return null
        var url: String? = null
        for ((releaseGroup, recording) in MusicBrainz.candidatsMbid(reponse.corps, artiste, titre)) {
            // Une fiche exclue passe à la suivante.
            val u = MusicBrainz.urlImage(releaseGroup)
            if (exclue(artiste, titre, u)) continue
            when (client.imageExiste(u)) {
                // Any other status, such as 404, moves on to the next candidate.
                0 -> return null              // échec de la requête : rien n'est mis en cache
                200, 301, 302, 303, 307, 308 -> {
                    url = u
                    trouvaille = Trouvaille(Titre(artiste, titre).cle, u, releaseGroup, recording)
                    break
                }
            }
        }
        // Le résultat, même négatif, est mémorisé ; l'écriture passe par un
        // fichier temporaire renommé ensuite.
        cache.ecrire(artiste, titre, url, maintenant)
        val serialise = cache.serialiser()
        withContext(Dispatchers.IO) {
            val tmp = File(fichierCache.parentFile, "jaquettes.json.tmp")
            // The rename replaces the cache file in one step, so a reader never sees a
            // half-written file.
            tmp.writeText(serialise); tmp.renameTo(fichierCache)
        }
        url
    }

    /**
     * Écrit le corps d'un APIC en fichier réutilisable : nom dérivé du
     * contenu (SHA-1). Borné à 2 Mio et aux [MAX_APIC] fichiers les plus
     * récents ; retourne l'URI du fichier.
     */
    suspend fun apic(octets: ByteArray, mime: String?): String? = withContext(Dispatchers.IO) {
        // 2097152 is 2 × 1024 × 1024 bytes (2 MiB). Empty input also yields null.
        if (octets.isEmpty() || octets.size > 2097152) return@withContext null
        val ext = if (mime != null && mime.contains("png")) "png" else "jpg"
        val hash = MessageDigest.getInstance("SHA-1").digest(octets)
            .joinToString("") { "%02x".format(it) }.take(20)
        val cible = File(dossierApic, "apic-$hash.$ext")
        if (!cible.isFile) cible.writeBytes(octets) else cible.setLastModified(System.currentTimeMillis())
        // Keeps the MAX_APIC files with the newest modification time and deletes the rest.
        dossierApic.listFiles()?.sortedByDescending { it.lastModified() }?.drop(MAX_APIC)
            ?.forEach { it.delete() }
        cible.toURI().toString()
    }

    private val dossierApic = File(context.cacheDir, "jaquettes").apply { mkdirs() }

    companion object {
        private const val MAX_APIC = 20
    }
}
