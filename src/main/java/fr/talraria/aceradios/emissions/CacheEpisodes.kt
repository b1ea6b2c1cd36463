package fr.talraria.aceradios.emissions

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import fr.talraria.aceradios.coeur.emissions.BorneFinFichier
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.FichierCache
import fr.talraria.aceradios.coeur.emissions.InsertionEditeur
import fr.talraria.aceradios.coeur.emissions.PlanTelechargement
import fr.talraria.aceradios.lecture.AnalyseFinFichier
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Cache disque des épisodes téléchargés. */
class CacheEpisodes(private val context: Context, private val reglages: ReglagesEmissionsLecture) {

    private val dossier = File(context.filesDir, "episodes-sons")

    /**
     * Each id maps to a fixed 40-character hexadecimal stem that is safe as a file name, and every
     * file of one episode shares that stem.
     */
    private fun nom(id: String) = MessageDigest.getInstance("SHA-1")
        .digest(id.toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun fichier(episode: Episode) = File(dossier, nom(episode.id) + ".son")
    private fun partiel(episode: Episode) = File(dossier, nom(episode.id) + ".part")

    /** Fragment d'insertions du diffuseur (.ap), capturé lors du téléchargement. */
    private fun insertion(id: String): File = File(dossier, nom(id) + ".ap")

    /** Annexe quelconque du cache d'un épisode (suffixe à part : `.fin`, `.trames`…). */
    fun annexe(id: String, suffixe: String): File = File(dossier, nom(id) + suffixe)

    /** Fichier `.fin` où est mémorisée la borne de fin d'un épisode. */
    private fun borne(id: String): File = File(dossier, nom(id) + ".fin")

    /**
     * Borne d'un épisode téléchargé, mesurée, si elle est cohérente avec la taille
     * actuelle du fichier.
     */
    fun borneFin(episode: Episode): BorneFinFichier? = borneFin(episode.id)

    /** Borne mémorisée pour [id], cohérente avec la taille du fichier ; null si absente ou périmée. */
    fun borneFin(id: String): BorneFinFichier? {
        val fichier = fichierSon(id) ?: return null
        // An unreadable `.fin` is treated as absent.
        val texte = borne(id).takeIf { it.isFile }?.runCatching { readText() }?.getOrNull()
        return BorneFinFichier.lire(texte, fichier.length())
    }

    /**
     * Mesure la borne du blanc final d'un épisode téléchargé et la mémorise dans son
     * `.fin`. Sans mesure possible, aucun `.fin` n'est écrit.
     */
    suspend fun mesurerFin(episode: Episode): Unit = withContext(Dispatchers.IO) {
        val fichier = fichier(episode).takeIf { it.isFile && it.length() > 0L } ?: return@withContext
        // An already valid bound is not measured again.
        if (borneFin(episode) != null) return@withContext
        val debut = System.nanoTime()
        val mesure = AnalyseFinFichier.analyser(fichier) ?: return@withContext
        Log.i(
            "BlancsFin",
            "analyse ${(System.nanoTime() - debut) / 1_000_000} ms : coupe ${mesure.coupeMs} ms " +
                "sur ${mesure.dureeMs} ms (${fichier.length() / 1024} Ko)",
        )
        // A write failure is ignored, and the next call measures again.
        runCatching { borne(episode.id).writeText(mesure.ecrire()) }
    }

    /** Fragment d'insertions (.ap) d'un épisode téléchargé, s'il en a un. */
    fun insertions(id: String): String? =
        insertion(id).takeIf { it.isFile }?.runCatching { readText() }?.getOrNull()?.takeIf { it.isNotBlank() }

    /** Fichier d'un épisode téléchargé par son identifiant seul ; null s'il manque ou est vide. */
    fun fichierSon(id: String): File? =
        File(dossier, nom(id) + ".son").takeIf { it.isFile && it.length() > 0 }

    fun complet(episode: Episode): File? =
        fichier(episode).takeIf { it.isFile && it.length() > 0 }?.also {
            // The purge ranks files by this date, in seconds.
            it.setLastModified(System.currentTimeMillis()) // marque l'utilisation pour la purge
        }

    fun reseauMobile(): Boolean {
        val connectivite = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Any metered network counts as mobile; without the service, the answer is false.
        return connectivite?.isActiveNetworkMetered == true
    }

    fun doitAttendre(episode: Episode, immediat: Boolean = false): Boolean =
        PlanTelechargement.doitAttendre(
            fichierComplet = fichier(episode).isFile,
            wifiSeulement = reglages.wifiSeulement.value,
            reseauMobile = reseauMobile(),
            immediat = immediat,
        )

    /** Réseau adapté au préchargement des épisodes suivants. */
    fun peutPrecharger(): Boolean =
        PlanTelechargement.precharger(reglages.wifiSeulement.value, reseauMobile())

    /**
     * Télécharge en reprenant un éventuel téléchargement interrompu. [progression]
     * reçoit les octets cumulés et le total (0 s'il est inconnu).
     */
    suspend fun telecharger(
        episode: Episode, progression: (Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        complet(episode)?.let { return@withContext it }
        val url = episode.url
        // Plain HTTP and other schemes are refused before any connection is opened.
        if (!url.startsWith("https://")) throw IOException("adresse refusée")
        dossier.mkdirs()
        val partiel = partiel(episode)
        // `length()` is 0 when no partial file exists, so no Range header is sent.
        var deja = partiel.length()
        val connexion = URL(url).openConnection() as HttpURLConnection
        connexion.connectTimeout = 10_000
        connexion.readTimeout = 30_000
        connexion.setRequestProperty("User-Agent", "acewebradio-android")
        if (deja > 0) connexion.setRequestProperty("Range", "bytes=$deja-")
        try {
            val code = connexion.responseCode
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                if (code == HttpURLConnection.HTTP_OK) {
                    deja = 0L // le serveur ignore l'intervalle : on repart de zéro
                    partiel.delete()
                }
                // Insertions du diffuseur (.ap) : relevées seulement sur une réponse
                // complète ; sans insertion, un éventuel reste est supprimé.
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    val fichierAp = InsertionEditeur.apDe(connexion.url.toString())
                    if (fichierAp != null) {
                        runCatching { insertion(episode.id).writeText(fichierAp) }
                    } else {
                        insertion(episode.id).delete()
                    }
                }
                val lusSsDecodage = connexion.contentLengthLong
                // Content-Length counts only the remaining bytes, so the size already on disk is
                // added back: 4 Mo resumed plus 6 Mo announced gives 10 Mo. An unknown length (-1)
                // gives 0.
                val total = if (lusSsDecodage > 0) deja + lusSsDecodage else 0L
                if (total > TAILLE_MAX_FICHIER) throw IOException("fichier trop gros")
                var vus = deja
                var avant = 0L
                connexion.inputStream.use { entree ->
                    FileOutputStream(partiel, deja > 0).use { sortie ->
                        val tampon = ByteArray(65_536)
                        while (true) {
                            // Cancellation is checked before each 64 Kio block; the `.part`
                            // written so far is kept.
                            coroutineContext.ensureActive()
                            val n = entree.read(tampon)
                            if (n < 0) break
                            sortie.write(tampon, 0, n)
                            vus += n
                            // This check also covers answers with no announced length, which skip
                            // the earlier check.
                            if (vus > TAILLE_MAX_FICHIER) throw IOException("fichier trop gros")
                            // progression notifiée au plus toutes les 500 ms
                            val maintenant = System.currentTimeMillis()
                            // `avant` starts at 0, so the first block is always reported.
                            if (maintenant - avant > 500L) {
                                progression(vus, total)
                                avant = maintenant
                            }
                        }
                    }
                }
                // Un serveur qui ferme la connexion sans erreur laisse un fichier
                // tronqué : il ne doit pas être finalisé.
                if (total > 0 && vus < total) {
                    throw IOException("téléchargement incomplet")
                }
                // When the total is unknown (0), the final report passes the byte count as the
                // total, so progress ends at 100 %.
                progression(vus, total.coerceAtLeast(vus))
                val final = fichier(episode)
                // The `.son` name appears only after a full download, so `complet`, `fichierSon`
                // and `doitAttendre` can treat its presence as finished; a failed or cancelled
                // download keeps its `.part` for resuming.
                if (!partiel.renameTo(final)) throw IOException("fichier non finalisé")
                final
            } else if (code == 416) {
                // A 416 answer to a resumed request is taken to mean the server has no bytes past
                // the partial length, so the partial file becomes the episode as it stands.
                partiel.renameTo(fichier(episode))
                fichier(episode)
            } else {
                throw IOException("réponse ${connexion.responseCode}")
            }
        } finally {
            // This runs on every exit, including errors and cancellation.
            connexion.disconnect()
        }
    }

    /** Supprime les épisodes retenus par le plan de téléchargement, puis les partiels abandonnés. */
    fun purger(ecoutes: Set<String>, proteges: Set<String>) {
        val fichiers = dossier.listFiles()?.filter { it.isFile && it.name.endsWith(".son") }.orEmpty()
        if (fichiers.isEmpty()) return
        // Ids are hashed the same way, so they can be compared with `nameWithoutExtension`.
        val nomsEcoutes = ecoutes.mapTo(HashSet(), ::nom)
        val infos = fichiers.map { f ->
            FichierCache(
                f.nameWithoutExtension,
                f.length(),
                f.lastModified() / 1000,
                f.nameWithoutExtension in nomsEcoutes,
            )
        }
        val maintenant = System.currentTimeMillis() / 1000
        val nomsProteges = proteges.mapTo(HashSet(), ::nom)
        // The setting in Mo is turned into bytes: 500 gives 524 288 000.
        PlanTelechargement.asupprimer(infos, maintenant, reglages.tailleMo.value.toLong() * 1_048_576L, nomsProteges)
            .forEach { n ->
                // l'audio part avec toutes ses annexes
                listOf(".son", ".ap", ".fin", ".trames", ".tp").forEach { File(dossier, n + it).delete() }
            }
        // partiels abandonnés depuis plus de trois jours
        dossier.listFiles()
            ?.filter { it.name.endsWith(".part") && System.currentTimeMillis() - it.lastModified() > 3 * 86_400_000L }
            ?.forEach { it.delete() }
    }

    companion object {
        /**
         * 1 Gio, which is 2^30 bytes.
         */
        const val TAILLE_MAX_FICHIER = 1_073_741_824L
    }
}
