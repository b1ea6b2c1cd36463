package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.PassageCode
import fr.talraria.aceradios.coeur.PassagesCodes
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Les passages d'un même code, par station, gardés d'une session à l'autre.
 *
 * `PassagesCodes` en tient la liste ; l'application ne fait que la rendre durable.
 * Les anciens passages sont purgés au chargement, et chaque écriture passe par un
 * fichier temporaire renommé ensuite, une écriture à la fois.
 */
class StockPassagesCodes(context: Context) {
    private val fichier = File(context.filesDir, "passages-codes.json")
    /**
     * One thread only, so writes run in launch order and the last snapshot taken is the last one
     * written.
     */
    private val ecriture = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * The file is read on first access, and anything older than now (in seconds) is purged before
     * use.
     */
    private val passages: PassagesCodes by lazy {
        PassagesCodes.charger(runCatching { fichier.readText() }.getOrNull())
            .also { it.purger(System.currentTimeMillis() / 1000) }
    }

    private val _version = MutableStateFlow(0L)

    /** S'incrémente quand une station s'enrichit ; qui l'observe relit `station(id)`. */
    val version: StateFlow<Long> = _version.asStateFlow()

    /** Les passages gardés pour cette station. */
    fun station(id: String): List<PassageCode> = synchronized(this) { passages.station(id) }

    /** Un programme vient d'arriver : on note le code et ce qu'il prévoit. */
    fun noter(stationId: String, famille: String, code: String, debut: Long) {
        // Serialising and queuing the write under the same lock as noter keeps each snapshot
        // matching the state it follows, written in the same order. The early return leaves noter
        // with no version bump and no write.
        synchronized(this) {
            if (!passages.noter(stationId, famille, code, debut)) return
            val json = passages.serialiser()
            ecriture.launch {
                // Written beside the target and renamed, so the JSON file is replaced whole.
                val temp = File(fichier.parentFile, "${fichier.name}.tmp")
                temp.writeText(json)
                temp.renameTo(fichier)
            }
        }
        _version.value += 1
    }
}
