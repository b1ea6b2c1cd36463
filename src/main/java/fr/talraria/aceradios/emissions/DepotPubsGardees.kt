/*
 * Keeps the ad ranges saved for each file fingerprint, grouped by episode key, in an
 * insertion-ordered map, optionally mirrored in a JSON file. The constructor loads the file once.
 * Each add or remove runs the matching PubsGardees operation on that episode's list, then rewrites
 * the whole file. Map order acts as recency, and the oldest episodes are dropped past
 * MAX_EPISODES. Public methods are synchronized on the instance, so lookups, changes and rewrites
 * never interleave.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.EmpreinteFichier
import fr.talraria.aceradios.coeur.emissions.PlageNotee
import fr.talraria.aceradios.coeur.emissions.PubsDuFichier
import fr.talraria.aceradios.coeur.emissions.PubsGardees
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Petit magasin persistant des pubs gardées, rangées par épisode.
 *
 * La mémoire est bornée à [MAX_EPISODES] épisodes (les plus anciens sortent en premier) et un
 * seul fichier JSON est réécrit après chaque ajout ou retrait. Sans fichier, tout reste en mémoire.
 */
class DepotPubsGardees(
    private val fichier: File? = null,
) {
    private val memoire = linkedMapOf<String, List<PubsDuFichier>>()

    init {
        relire()
    }

    @Synchronized
    fun pour(episode: String, e: EmpreinteFichier?): List<PlageNotee> =
        PubsGardees.pour(memoire[episode].orEmpty(), e)

    @Synchronized
    fun ajouter(episode: String, e: EmpreinteFichier, plage: PlageNotee) {
        val apres = PubsGardees.ajouter(memoire[episode].orEmpty(), e, plage)
        // A LinkedHashMap keeps an existing key in its old place on put, so removing it first
        // moves this episode to the end as the most recent.
        memoire.remove(episode)
        memoire[episode] = apres
        // Eviction takes keys from the front. For example, adding a 201st episode drops the one
        // that was added or updated longest ago.
        while (memoire.size > MAX_EPISODES) memoire.remove(memoire.keys.first())
        ecrire()
    }

    @Synchronized
    fun retirer(episode: String, e: EmpreinteFichier, debutMs: Long) {
        val apres = PubsGardees.retirer(memoire[episode].orEmpty(), e, debutMs)
        // An empty result removes the episode so no empty list is written. Unlike ajouter, this
        // keeps the episode's place in the order.
        if (apres.isEmpty()) memoire.remove(episode) else memoire[episode] = apres
        ecrire()
    }

    private fun ecrire() {
        val f = fichier ?: return
        // Any write failure is swallowed, so memory keeps the change and the file catches up on
        // the next successful write.
        runCatching {
            val racine = JsonObject(
                memoire.mapValues { (_, opinions) -> JsonArray(opinions.map { it.versJson() }) },
            )
            f.parentFile?.mkdirs()
            f.writeText(racine.toString())
        }
    }

    /**
     * Optional size and address are left out when null rather than written as JSON null.
     */
    private fun PubsDuFichier.versJson(): JsonObject = buildJsonObject {
        put("d", empreinte.dureeMs)
        empreinte.tailleOctets?.let { put("t", it) }
        empreinte.adresse?.let { put("a", it) }
        put("p", JsonArray(plages.map { plage ->
            buildJsonObject {
                put("d", plage.debutMs)
                put("f", plage.finMs)
            }
        }))
    }

    private fun relire() {
        val racine = runCatching {
            // A missing file, unreadable text or a root that is not an object leaves memory empty.
            fichier?.takeIf(File::isFile)?.readText()?.let { Json.parseToJsonElement(it) }
        }.getOrNull() as? JsonObject ?: return
        racine.forEach { (episode, valeur) ->
            val opinions = (valeur as? JsonArray).orEmpty().mapNotNull { it.depuisJson() }
            if (opinions.isNotEmpty()) memoire[episode] = opinions
        }
    }

    private fun JsonElement.depuisJson(): PubsDuFichier? {
        val objet = this as? JsonObject ?: return null
        val empreinte = EmpreinteFichier(
            dureeMs = (objet["d"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return null,
            tailleOctets = (objet["t"] as? JsonPrimitive)?.content?.toLongOrNull(),
            adresse = (objet["a"] as? JsonPrimitive)?.content,
        )
        val plages = (objet["p"] as? JsonArray).orEmpty().mapNotNull { valeur ->
            val plage = valeur as? JsonObject ?: return@mapNotNull null
            val debut = (plage["d"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return@mapNotNull null
            // A range whose end is not after its start is dropped, for example d=5000 with f=5000.
            val fin = (plage["f"] as? JsonPrimitive)?.content?.toLongOrNull()?.takeIf { it > debut }
                ?: return@mapNotNull null
            PlageNotee(debut, fin)
        }
        // Entries with an unrecognisable fingerprint or no valid range are skipped, so a reloaded
        // episode never holds an empty list.
        return if (empreinte.reconnaissable && plages.isNotEmpty()) PubsDuFichier(empreinte, plages) else null
    }

    companion object {
        const val MAX_EPISODES = 200
    }
}
