package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.Annee
import fr.talraria.aceradios.coeur.AnneeOriginale
import fr.talraria.aceradios.coeur.EntreeMorceau
import fr.talraria.aceradios.coeur.InfosMorceau
import fr.talraria.aceradios.coeur.MorceauAEnrichir
import fr.talraria.aceradios.coeur.Morceaux
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.Parutions
import fr.talraria.aceradios.reseau.ClientMusicBrainz
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Enrichissement MusicBrainz des morceaux, avec une cache sur disque
 * partagée avec le site : ce qu'il a déjà résolu n'est pas recherché.
 *
 * Résultat toujours rapporté ([envoyer]), entrée trouvée ou marquée.
 */
class DepotMorceaux(
    private val fichier: File,
    private val client: ClientMusicBrainz,
    /** Pousse le morceau au serveur. */
    private val envoyer: suspend (artiste: String, titre: String, infos: InfosMorceau?) -> Boolean,
    /** Morceaux à enrichir lors du rattrapage. */
    private val aEnrichir: suspend () -> List<MorceauAEnrichir>,
    private val horloge: () -> Long = { System.currentTimeMillis() },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = MapSerializer(String.serializer(), EntreeMorceau.serializer())
    private val verrou = Mutex()

    // A missing or unreadable file starts an empty cache. Entries with doubtful years are dropped
    // on load.
    private val _entrees = MutableStateFlow(runCatching {
        Morceaux.sansAnneesDouteuses(json.decodeFromString(ser, fichier.readText()))
    }.getOrElse { emptyMap() })
    val entrees: StateFlow<Map<String, EntreeMorceau>> = _entrees.asStateFlow()

    fun infos(artiste: String, titre: String): InfosMorceau? =
        _entrees.value[Normalisation.cleTitre(artiste, titre)]?.infos

    /**
     * Fiche venue du site : on l'adopte sans réénvoi (le site
     * l'a déjà), seulement si notre cache n'a pas déjà d'infos.
     */
    fun depuisSite(artiste: String, titre: String, i: InfosMorceau) {
        val k = Normalisation.cleTitre(artiste, titre)
        // Site data never overwrites infos we already hold.
        if (_entrees.value[k]?.infos != null) return
        // Timestamps are stored in seconds.
        ecrire(k, EntreeMorceau(i.copy(annee = Annee.premiereSure(i.annee)),
            false, horloge() / 1000, true, 3, artiste, titre))
    }

    /**
     * Récupère les infos d'un morceau via MusicBrainz, sous verrou.
     * null = introuvable, hors ligne ou artiste/titre vide.
     */
    suspend fun enrichir(artiste: String, titre: String, dureeS: Int? = null): InfosMorceau? = verrou.withLock {
        if (titre.isBlank() || artiste.isBlank()) return null
        val k = Normalisation.cleTitre(artiste, titre)
        val courant = _entrees.value[k]
        val nouveau = Morceaux.aChercher(courant, horloge() / 1000)
        if (!nouveau) {
            // Déjà résolu ailleurs (disque, rattrapage) mais pas remonté
            // au serveur : on pousse.
            if (courant != null && !courant.envoye) {
                // The entry is marked sent only when the push reports success.
                val envoye = envoyer(artiste, titre, courant.infos)
                if (envoye) ecrire(k, courant.copy(envoye = true))
            }
            return courant?.infos
        }
        val recherche = client.rechercher(artiste, titre)
        // Nothing is written here, so the track is searched again next time. A not-found result,
        // by contrast, is stored below with infos null.
        if (!recherche.ok) return null // hors ligne / saturé
        val infos = Morceaux.choisir(recherche.corps, artiste, titre, dureeS)?.let { entete ->
            val vus = client.get(Morceaux.urlParutions(entete.mbid)).takeIf { it.ok }
                ?.let { Parutions.appliquer(entete, it.corps, artiste, titre) } ?: entete
            val fiche = vus.copy(annee = Annee.premiereSure(vus.annee, AnneeOriginale.equivalents(recherche.corps, artiste, titre)))
            val enregistrement = client.get(Morceaux.urlRecording(fiche.mbid)).takeIf { it.ok }
                ?.let { o -> Morceaux.lireRecording(o.corps) }
            val oeuvres = (enregistrement?.third ?: emptyList())
                .take(2) // deux œuvres au plus
                .mapNotNull { w -> client.get(Morceaux.urlWork(w)).takeIf { it.ok }
                    ?.let { r -> Morceaux.lireWork(r.corps) } }
            // Labels : lus sur la parution retenue.
            val publie = fiche.release?.let { rel ->
                client.get(Morceaux.urlRelease(rel)).takeIf { it.ok }
                    ?.let { r -> Morceaux.lireRelease(r.corps) }
            }
            Morceaux.completer(fiche, enregistrement, oeuvres, publie)
        }
        val entree = EntreeMorceau(infos, infos == null, horloge() / 1000, regle = 3, artiste = artiste, titre = titre)
        // L'envoi réseau est best-effort : un échec compte comme non envoyé.
        val envoye = runCatching { envoyer(artiste, titre, infos) }.getOrDefault(false)
        ecrire(k, entree.copy(envoye = envoye))
        return infos
    }

    private fun ecrire(k: String, e: EntreeMorceau) {
        val m = _entrees.value.toMutableMap()
        // Removing before putting moves the key to the end of the insertion-ordered map, so the
        // eviction below always drops the entry written longest ago.
        m.remove(k); m[k] = e
        // With CAPACITE 5000, writing a 5001st distinct key evicts the oldest-written one.
        while (m.size > CAPACITE) m.remove(m.keys.first())
        _entrees.value = m
        runCatching {
            // Writing a sibling temp file and renaming it keeps a crash mid-write from leaving a
            // truncated cache. Any failure is swallowed, and the in-memory map stays updated
            // anyway.
            val tmp = File(fichier.parentFile, fichier.name + ".tmp")
            tmp.writeText(json.encodeToString(ser, m))
            tmp.renameTo(fichier)
        }
    }

    companion object {
        const val CAPACITE = 5000
        const val RATTRAPAGE_REGLE_MS = 60_000L
    }

    private var rattrapage: Job? = null

    /**
     * Rattrapage au premier plan : annule le précédent, puis enrichit
     * les morceaux signalés par [aEnrichir] et enfin les anciens du dépôt.
     */
    fun premierPlan(scope: CoroutineScope, oui: Boolean) {
        // The previous run is cancelled even when oui is false, so leaving the foreground stops
        // catch-up.
        rattrapage?.cancel()
        if (!oui) return
        rattrapage = scope.launch {
            // 1. Les morceaux signalés à enrichir.
            val aAuditeurs = runCatching { aEnrichir() }.getOrDefault(emptyList())
            for (m in aAuditeurs) {
                delay(5_000)
                runCatching { enrichir(m.artiste, m.titre) }
            }
            // 2. Les anciens du dépôt, plus espacés.
            for ((a, t) in anciens()) {
                // One old entry per minute: 100 entries take about 100 minutes.
                delay(RATTRAPAGE_REGLE_MS)
                runCatching { enrichir(a, t) }
            }
        }
    }

    // Entrées résolues encore sous la règle (< 3), les plus récentes d'abord.
    private fun anciens(): List<Pair<String, String>> =
        _entrees.value.values.reversed()
            .filter { it.regle < 3 && it.infos != null && it.titre.isNotBlank() }
            .map { it.artiste to it.titre }
}
