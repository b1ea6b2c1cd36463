package fr.talraria.aceradios.donnees

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.EmissionEcoutee
import fr.talraria.aceradios.coeur.grilles.EmissionsEcoutees
import fr.talraria.aceradios.coeur.grilles.Garde
import fr.talraria.aceradios.coeur.grilles.GrillesProgrammes
import fr.talraria.aceradios.coeur.grilles.RegleGrille
import fr.talraria.aceradios.coeur.grilles.RelectureGrille
import fr.talraria.aceradios.coeur.grilles.SemaineType
import fr.talraria.aceradios.reseau.Http
import fr.talraria.aceradios.reseau.Reponse
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Le disque des grilles de programmes.
 *
 * Pour les grilles tenues par appareil, le dépôt garde une [Garde] par station et ne la relit
 * que lorsque `RelectureGrille.aRelire` le demande.
 *
 * Une coroutine par lecture, `withContext(IO)` pour le disque, un `Mutex` sur l'état, un
 * écrit-renomme (`.tmp` + `renameTo`). L'extraction tourne sur `Dispatchers.Default` ; un échec
 * réseau est encaissé et noté dans la garde.
 */
class DepotGrilles(
    dossier: File,
    private val portee: CoroutineScope,
    private val enLigne: () -> Boolean,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
    private val requete: suspend (String) -> Reponse = { url ->
        Http.getTiers(url, mapOf("Accept" to "text/html"), null, 2 shl 20)
    }
) {
    private val fichier = File(dossier, "grilles.json")
    private val verrou = Mutex()
    private var charge = false

    private val _gardes = MutableStateFlow<Map<String, Garde>>(emptyMap())
    val gardes: StateFlow<Map<String, Garde>> = _gardes.asStateFlow()

    private val _lectures = MutableStateFlow<Set<String>>(emptySet())
    val lectures: StateFlow<Set<String>> = _lectures.asStateFlow()

    /** La règle de la grille d'une station, null si elle n'en a pas. */
    fun regle(s: Station): RegleGrille? = GrillesProgrammes.regleDe(HistoriqueOfficiel.ref(s))

    /**
     * La garde utilisable d'une station, ou null. Une garde tenue sous une AUTRE règle ne vaut pas.
     */
    fun garde(s: Station, r: RegleGrille? = regle(s)): Garde? {
        val gardee = _gardes.value[s.id] ?: return null
        return if (r != null && gardee.source == r.nom) gardee else null
    }

    suspend fun charger() {
        if (charge) return
        withContext(Dispatchers.IO) {
            verrou.withLock {
                // Checked again under the lock because another coroutine may have finished loading
                // between the first test and taking the lock.
                if (charge) return@withLock
                val livre = runCatching {
                    val racine = Json.parseToJsonElement(fichier.readText()) as JsonObject
                    racine.mapNotNull { (id, valeur) -> Garde.deJson(valeur as? JsonObject)?.let { id to it } }.toMap()
                }.getOrDefault(emptyMap())
                val lues = runCatching {
                    EmissionsEcoutees.deJson(Json.parseToJsonElement(fichierEmissions.readText()) as? JsonArray)
                }.getOrDefault(emptyList())
                // On a duplicate id the right-hand map wins, so a garde noted in memory before
                // loading replaces the one read from disk.
                _gardes.value = livre + _gardes.value // ce qui s'est noté avant le démarrage prime le disque
                // les émissions notées avant le chargement s'ajoutent à celles du disque
                _emissions.value = _emissions.value.fold(lues) { liste, e -> EmissionsEcoutees.noter(liste, e) }
                charge = true
            }
        }
    }

    /**
     * Ouvre la grille d'une station : la relit en tâche de fond si besoin. Sans règle ou non PAR
     * APPAREIL : rien ne se télécharge. Null si aucun travail n'est lancé.
     */
    fun ouvrir(s: Station, forcer: Boolean = false): Job? {
        val regle = regle(s) ?: return null
        if (!regle.parAppareil) return null
        return portee.launch { runCatching { lireSiBesoin(s, regle, forcer) } }
    }

    private suspend fun lireSiBesoin(station: Station, regle: RegleGrille, forcer: Boolean) {
        charger()
        // One timestamp serves the decision, the request address and the stamps on the garde.
        val maintenant = horloge()
        val gardee = verrou.withLock {
            // A station already being read gets no second request; the return inside withLock
            // releases the lock.
            if (station.id in _lectures.value) return
            val g = garde(station, regle)
            val (besoin, _) = RelectureGrille.aRelire(g, regle.profondeur, maintenant, forcer)
            if (!besoin) return
            // Offline, nothing is marked and no failure time is stamped on the garde.
            if (!enLigne()) return
            // The check and the mark happen under the same lock, so two calls cannot both pass and
            // both download.
            _lectures.update { it + station.id }
            g
        }
        // The network read runs outside the lock, so reads of other stations are not held up.
        try {
            val noturee = lire(regle, gardee, maintenant)
            verrou.withLock { _gardes.update { it + (station.id to noturee) } }
            ecrire()
        } finally {
            // Runs on success, failure or cancellation, so the station can be read again.
            _lectures.update { it - station.id }
        }
    }

    private suspend fun lire(regle: RegleGrille, precedente: Garde?, maintenant: Long): Garde {
        val depart = precedente ?: Garde(regle.nom)
        val reponse =
            runCatching { requete(GrillesProgrammes.adresse(regle.url!!, maintenant)) }.getOrNull()
        val emissions = if (reponse == null || reponse.code != 200) {
            null
        } else {
            withContext(Dispatchers.Default) {
                GrillesProgrammes.extraire(
                    regle.extraction!!, reponse.corps, maintenant, regle.hotesImages, regle.sansLien, regle.libelle
                )
            }
        }
        // On failure, only echecLe changes; the earlier week and luLe stay.
        if (emissions == null) return depart.copy(echecLe = maintenant)
        val fusion =
            SemaineType.fusionner(precedente?.let { it.semaine }, SemaineType.versSemaine(emissions, maintenant))
        // A successful read clears echecLe back to 0.
        return depart.copy(luLe = maintenant, echecLe = 0L, semaine = fusion)
    }

    private suspend fun ecrire(): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val racine = JsonObject(_gardes.value.mapValues { it.value.versJson() })
                // Writing to a temporary file and then renaming it keeps a crash during the write
                // from truncating grilles.json.
                val tmp = File(fichier.parentFile, "${fichier.name}.tmp")
                tmp.writeText(racine.toString())
                tmp.renameTo(fichier)
            }
        }
    }

    companion object {
        /** Un état inconnu compte comme en ligne. */
        fun enLigne(context: Context): Boolean = runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // No active network gives null capabilities, hence false; a thrown error gives true.
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }.getOrDefault(true)
    }

    // --- historique d'écoute par émission ------------------------------------------------------
    // Un disque : `emissions-ecoutees.json`.

    private val _emissions = MutableStateFlow<List<EmissionEcoutee>>(emptyList())
    val emissions: StateFlow<List<EmissionEcoutee>> = _emissions.asStateFlow()

    private val fichierEmissions = File(dossier, "emissions-ecoutees.json")

    /**
     * Note une émission écoutée et, si la liste a changé, la réécrit sur le disque en tâche de fond.
     */
    fun noterEmission(e: EmissionEcoutee) {
        val avant = _emissions.value
        val apres = EmissionsEcoutees.noter(avant, e)
        // noter returns the same instance when nothing is kept, hence the identity test.
        if (apres === avant) return // non conservé : aucun remplacement de liste, aucun passage I/O
        _emissions.value = apres
        portee.launch {
            runCatching {
                charger()
                val tmp = File(fichierEmissions.parentFile, "${fichierEmissions.name}.tmp")
                // Writes the list as it stands when the coroutine runs, so the last write carries
                // the latest entries.
                tmp.writeText(EmissionsEcoutees.versJson(_emissions.value).toString())
                tmp.renameTo(fichierEmissions)
            }
        }
    }
}
