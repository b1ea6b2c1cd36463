package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.AliasStations
import fr.talraria.aceradios.coeur.Ecoute
import fr.talraria.aceradios.coeur.Synchro
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

// Journal local des écoutes, alimenté via debut()/fin() :
// debut ouvre une écoute, fin la clôt à "maintenant" (durée = max 24h). Une seule
// écoute ouverte à la fois : debut clôt d'abord celles encore ouvertes.
class StockEcoutes(context: Context) {
    private val fichier = FichierJson(File(context.filesDir, "ecoutes.json"))
    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(Ecoute.serializer())

    /**
     * Loading runs during construction. If the read returns null or the JSON fails to decode, the
     * journal starts empty.
     */
    private val _liste = MutableStateFlow(charger())
    val liste: StateFlow<List<Ecoute>> = _liste.asStateFlow()

    private fun charger(): List<Ecoute> = fichier.lire()?.let {
        runCatching { json.decodeFromString(ser, it) }.getOrNull()
    } ?: emptyList()

    // Ne garde que la dernière année, triée par début, plafonnée à 5000 écoutes.
    @Synchronized private fun ecrire(l: List<Ecoute>) {
        // Times are in seconds. The cutoff is now minus 31,536,000 s (365 × 86,400).
        val limite = System.currentTimeMillis() / 1000 - 365 * 86_400L
        // Sorting before takeLast keeps the 5000 most recent starts and drops the oldest.
        val cadree = l.filter { it.debut >= limite }.sortedBy { it.debut }.takeLast(5000)
        _liste.value = cadree
        fichier.ecrire(json.encodeToString(ser, cadree))
    }

    private fun clore(l: List<Ecoute>, maintenant: Long): List<Ecoute> = l.map {
        // The duration is clamped to 0..86,400 s. For example, debut 1,000 and maintenant 91,000
        // give 86,400. A clock set back gives 0.
        if (it.ouverte) it.copy(duree = (maintenant - it.debut).coerceIn(0, 86_400L), ouverte = false) else it
    }

    // Ouvre une écoute (no-op si une est déjà ouverte pour le même id).
    @Synchronized fun debut(station: String) {
        // Returns without closing other open entries.
        if (_liste.value.any { it.ouverte && it.station == station }) return
        val now = System.currentTimeMillis() / 1000
        // Closing before appending leaves exactly one open entry.
        ecrire(clore(_liste.value, now) + Ecoute(station, now, 0, ouverte = true))
    }

    // Clôt l'écoute en cours (idempotent).
    @Synchronized fun fin() {
        if (_liste.value.any { it.ouverte }) ecrire(clore(_liste.value, System.currentTimeMillis() / 1000))
    }

    // Réécrit les identifiants de station selon les alias ; n'écrit que si la liste change.
    @Synchronized fun migrerAlias(alias: Map<String, String>) {
        val migrees = AliasStations.ecoutes(alias, _liste.value)
        if (migrees != _liste.value) ecrire(migrees)
    }
    @Synchronized fun fusionner(entrees: List<Ecoute>, retirees: Set<Pair<String, Long>> = emptySet()) =
        ecrire(Synchro.fusionnerEcoutes(_liste.value, entrees, retirees))
}
