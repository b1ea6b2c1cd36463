package fr.talraria.aceradios.emissions

import android.util.Log
import fr.talraria.aceradios.coeur.emissions.PlageTrames
import fr.talraria.aceradios.coeur.emissions.SignatureTrames
import fr.talraria.aceradios.coeur.emissions.TramesCommunes
import fr.talraria.aceradios.coeur.emissions.TramesMp3
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File

/**
 * Le calcul paresseux des plages d'un fichier, mis en cache à côté de lui (`id.tp`). Les
 * "gardées" sont relues depuis le cache seul ; la préparation obtient la signature du serveur,
 * la compare au fichier local, puis inscrit le résultat, qu'il y ait des plages ou un refus.
 */
class PlagesFichier(
    private val cache: CacheEpisodes,
    private val analyses: AnalyseServeur,
) {

    /** Épisodes pour lesquels aucune signature n'a pu être obtenue, à ne pas redemander. */
    private val sansSignature = HashSet<String>()

    /**
     * Les plages connues, ou `null` si elles n'ont pas été calculées pour la taille actuelle du
     * fichier ou si la comparaison a été refusée.
     */
    fun gardees(episodeId: String): List<PlageTrames>? {
        val fichier = cache.fichierSon(episodeId) ?: return null
        return lireResultat(cache.annexe(episodeId, ".tp"), fichier.length())?.plages
    }

    /**
     * Calcule les plages du fichier et les garde. `null` s'il n'y a pas de fichier local, que
     * l'épisode n'est pas pris en charge par l'analyse, qu'aucune signature n'est disponible ou
     * que la comparaison est refusée.
     */
    suspend fun preparer(id: String): List<PlageTrames>? = withContext(Dispatchers.IO) {
        val fichier = cache.fichierSon(id) ?: return@withContext null
        if (!analyses.estCle(id)) return@withContext null
        val resultat = cache.annexe(id, ".tp")
        // A stored record short-circuits the comparison, including a stored refusal, which returns
        // null without recomputing.
        lireResultat(resultat, fichier.length())?.let { return@withContext it.plages }

        val signature = signature(id) ?: return@withContext null
        val debut = System.nanoTime()
        val lues = fichier.inputStream().use { TramesMp3.lire(it) }
        val plages = TramesCommunes.plages(signature, lues.hachages, lues.debutsUs())
        Log.i(
            "PlagesFichier",
            "${lues.hachages.size} trames lues et comparées en " +
                "${(System.nanoTime() - debut) / 1_000_000} ms : ${plages?.size ?: "refus"} plage(s)",
        )
        // Une écriture ratée est ignorée.
        runCatching { resultat.writeText(ecrireResultat(fichier.length(), plages)) }
        plages
    }

    /** La signature connue, puis téléchargée et gardée au passage si elle existe. */
    private suspend fun signature(episodeId: String): SignatureTrames? {
        val fichier = cache.annexe(episodeId, ".trames")
        // An existing signature file is never downloaded again. If it fails to parse, the result
        // is null.
        if (fichier.isFile) {
            return runCatching {
                SignatureTrames.lire(Json.parseToJsonElement(fichier.readText()) as? JsonObject)
            }.getOrNull()
        }
        // sansSignature lives only in memory, so failures are remembered for the lifetime of this
        // object. The lock is there because preparer runs on IO threads.
        synchronized(sansSignature) {
            if (sansSignature.contains(episodeId)) return null
        }
        val texte = analyses.analyse(episodeId)
            ?.takeIf { it.tramesDisponibles }
            ?.let { analyses.signature(episodeId) }
        val signature = texte?.let {
            runCatching { SignatureTrames.lire(Json.parseToJsonElement(it) as? JsonObject) }.getOrNull()
        }
        if (signature == null) {
            synchronized(sansSignature) { sansSignature.add(episodeId) }
            return null
        }
        // Only text that parsed into a signature is saved.
        texte?.let { runCatching { fichier.writeText(it) } }
        return signature
    }

    private class Resultat(val plages: List<PlageTrames>?)

    /** Le fichier enregistré ne vaut que pour la taille qu'il a quand il a été écrit. */
    private fun lireResultat(fichier: File, taille: Long): Resultat? {
        val racine = runCatching {
            if (fichier.isFile) Json.parseToJsonElement(fichier.readText()) else null
        }.getOrNull() as? JsonObject ?: return null
        /**
         * The record is only valid for the file size it was written with. Any other size, such as
         * a file that has since grown, makes it count as absent and forces a new comparison.
         */
        if ((racine["taille"] as? JsonPrimitive)?.content?.toLongOrNull() != taille) return null
        /**
         * A missing "plages" key is how a refusal is stored. It reads back as a Resultat holding
         * null, which is different from having no record at all.
         */
        val plages = racine["plages"] as? JsonArray ?: return Resultat(null)
        val liste = plages.mapNotNull { trame ->
            val valeurs = trame as? JsonArray ?: return@mapNotNull null
            // Entries that are not arrays of exactly three values are dropped. The other entries
            // are still kept.
            if (valeurs.size != 3) return@mapNotNull null
            PlageTrames(
                debutMs = valeurs[0].num(),
                finMs = valeurs[1].num(),
                exacte = (valeurs[2] as? JsonPrimitive)?.content == "true",
            )
        }
        return Resultat(liste)
    }

    /**
     * A missing or non-numeric value becomes 0.
     */
    private fun JsonElement.num(): Long = (this as? JsonPrimitive)?.content?.toLongOrNull() ?: 0

    private fun ecrireResultat(taille: Long, plages: List<PlageTrames>?): String =
        buildJsonObject {
            put("taille", taille)
            // When plages is null, the key is left out so the refusal can be recognised on
            // reading.
            plages?.let {
                put(
                    "plages",
                    JsonArray(
                        it.map { plage ->
                            JsonArray(
                                listOf(
                                    JsonPrimitive(plage.debutMs),
                                    JsonPrimitive(plage.finMs),
                                    JsonPrimitive(plage.exacte),
                                ),
                            )
                        },
                    ),
                )
            }
        }.toString()
}
