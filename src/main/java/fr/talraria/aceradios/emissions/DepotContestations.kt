package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.ContestationsPubs
import fr.talraria.aceradios.coeur.emissions.PlageContestee
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Plages de publicité que l'auditeur conteste, par épisode.
 *
 * Miroir persistant de [fr.talraria.aceradios.coeur.emissions.ContestationsPubs]
 * (la logique de règles y vit) : les plages sont gardées dans un fichier à part.
 *
 * À chaque modification le fichier est réécrit en ENTIER depuis [memoire] ;
 * le nombre d'épisodes gardés est borné par [MAX_EPISODES].
 */
class DepotContestations(
    /** null = mémoire seule. */
    private val fichier: File? = null,
) {
    /**
     * Insertion order doubles as recency: ajouter moves its episode to the end, so the first key
     * is the one least recently added to. retirer and marquerEnvoyee keep the episode's place.
     */
    private val memoire = LinkedHashMap<String, List<PlageContestee>>()

    private val _plages = MutableStateFlow<Map<String, List<PlageContestee>>>(emptyMap())
    val plages: StateFlow<Map<String, List<PlageContestee>>> = _plages.asStateFlow()

    fun de(episode: String): List<PlageContestee> =
        _plages.value[episode].orEmpty()

    @Synchronized
    fun ajouter(episode: String, plage: PlageContestee) {
        val liste = ContestationsPubs.ajouter(memoire[episode].orEmpty(), plage)
        // Without this removal, assigning an existing key keeps its old place, and an episode
        // still in use could be evicted first.
        memoire.remove(episode) // réinsertion en fin : épisode consulté récemment
        memoire[episode] = liste
        // A loop, not an if: relire loads the file with no cap, so memory can hold more than
        // MAX_EPISODES until the next ajouter.
        while (memoire.size > MAX_EPISODES) {
            memoire.remove(memoire.keys.first()) // le plus anciennement touché
        }
        publier()
    }

    @Synchronized
    fun retirer(episode: String, plage: PlageContestee) {
        val liste = ContestationsPubs.retirer(memoire[episode].orEmpty(), plage)
        if (liste.isEmpty()) memoire.remove(episode) else memoire[episode] = liste
        publier()
    }

    /**
     * Marque comme envoyées les plages de [episode] de mêmes bornes que [plage].
     */
    @Synchronized
    fun marquerEnvoyee(episode: String, plage: PlageContestee) {
        // For an unknown episode, nothing is rewritten or published.
        val liste = memoire[episode] ?: return
        memoire[episode] = liste.map {
            // Matched on bounds only, so every plage with these bounds is marked.
            if (it.debutMs == plage.debutMs && it.finMs == plage.finMs) it.copy(envoyee = true) else it
        }
        publier()
    }

    /**
     * Couples (épisode, plage) encore `envoyee = false`.
     */
    @Synchronized
    fun enAttente(): List<Pair<String, PlageContestee>> =
        memoire.flatMap { (episode, liste) -> liste.filterNot { it.envoyee }.map { episode to it } }

    private fun publier() {
        // A copy, so subscribers never see memoire change under them.
        _plages.value = memoire.toMap()
        ecrire()
    }

    private fun ecrire() {
        val f = fichier ?: return
        // Write failures are swallowed. Memory and the flow are already updated, so the file lags
        // until the next successful write.
        runCatching {
            val obj = JsonObject(
                memoire.mapValues { (_, liste) ->
                    JsonArray(liste.map { p ->
                        buildJsonObject {
                            put("d", p.debutMs)
                            put("f", p.finMs)
                            put("e", p.envoyee)
                            p.dureeS?.let { put("u", it) }
                            p.taille?.let { put("t", it) }
                        }
                    })
                },
            )
            f.parentFile?.mkdirs()
            f.writeText(obj.toString())
        }
    }

    private fun relire() {
        val obj = runCatching {
            fichier?.takeIf { it.isFile }?.readText()?.let { Json.parseToJsonElement(it) }
        }.getOrNull() as? JsonObject ?: return
        for ((episode, tableau) in obj) {
            val liste = (tableau as? JsonArray)?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val d = (o["d"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return@mapNotNull null
                // A plage needs f > d. For example, d = 5000 with f = 5000 is dropped.
                val f = (o["f"] as? JsonPrimitive)?.content?.toLongOrNull()
                    ?.takeIf { it > d } ?: return@mapNotNull null
                // Une valeur manquante ou abîmée compte comme « jamais envoyée ».
                val envoyee = (o["e"] as? JsonPrimitive)
                    ?.content?.toBooleanStrictOrNull() ?: false
                val duree = (o["u"] as? JsonPrimitive)?.content?.toDoubleOrNull()
                val taille = (o["t"] as? JsonPrimitive)?.content?.toLongOrNull()
                PlageContestee(d, f, envoyee, duree, taille)
            }.orEmpty()
            // An episode with no valid plage is not loaded, just as retirer drops emptied
            // episodes.
            if (liste.isNotEmpty()) memoire[episode] = liste
        }
        _plages.value = memoire.toMap()
    }

    companion object {
        /**
         * Plafond d'ÉPISODES gardés (le moins récemment touché tombe).
         */
        const val MAX_EPISODES = 200
    }

    /**
     * Keep this below memoire and _plages: initializers run in source order, and relire uses both.
     */
    init {
        relire() // les contestations survivent aux redémarrages
    }
}
