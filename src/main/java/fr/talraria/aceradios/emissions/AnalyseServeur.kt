package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.AnalyseEpisode
import fr.talraria.aceradios.coeur.emissions.DeclarationsEpisode
import fr.talraria.aceradios.coeur.emissions.EtatAnalyse
import fr.talraria.aceradios.coeur.emissions.FichierVise
import fr.talraria.aceradios.coeur.emissions.LectureAnalyseEpisode
import fr.talraria.aceradios.coeur.emissions.ParametresPubs
import fr.talraria.aceradios.coeur.emissions.ResultatSignalement
import fr.talraria.aceradios.reseau.Reponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.URLEncoder

/**
 * Parle au serveur d'analyse des épisodes : relève l'analyse, les
 * déclarations et le nom d'émission d'un épisode, et remonte les
 * plages de pub signalées ou contestées.
 *
 * L'adresse du site et les requêtes sont injectées par des lambdas.
 *
 * Les analyses disponibles sont gardées (au plus MAX_GARDEES), et
 * écrites dans `fichier` s'il est donné.
 */
class AnalyseServeur(
    private val base: () -> String,
    private val lire: suspend (url: String) -> Reponse,
    private val poster: suspend (chemin: String, corps: String) -> Reponse,
    private val fichier: File? = null,
) {
    /** La plus grande révision reçue du catalogue. */
    @Volatile
    var revision: Long = 0L
        private set

    /** Les seuils de pub reçus du site. */
    @Volatile
    var parametres: ParametresPubs = ParametresPubs()
        private set

    private val memoire = LinkedHashMap<String, String>()

    /** Les épisodes dont l'analyse a déjà été demandée. */
    private val demandes = HashSet<String>()

    init {
        // Must stay after memoire's declaration: relire fills it, and an earlier init would find
        // it null.
        relire()
    }

    fun estCle(episode: String): Boolean = CLE.matches(episode)

    /**
     * Garde les analyses reçues (les plus anciennes sortent au-delà de
     * MAX_GARDEES), la révision la plus haute et les seuils, puis écrit
     * le fichier.
     */
    @Synchronized
    fun memoriser(
        analyses: Map<String, String>,
        revision: Long? = null,
        seuils: ParametresPubs? = null,
    ) {
        // With nothing to keep, the file is not rewritten.
        if (analyses.isEmpty() && revision == null && seuils == null) return
        for ((cle, texte) in analyses) {
            // Removing first moves a key already kept to the end of the insertion order, so a
            // refreshed analysis counts as the newest and is not evicted first.
            memoire.remove(cle)
            memoire[cle] = texte
        }
        // Eviction takes from the front, the oldest inserted or refreshed entry: with 150 kept and
        // 2 new keys, the 2 oldest leave.
        while (memoire.size > MAX_GARDEES) memoire.remove(memoire.keys.first())
        // The revision only ever grows; a lower one received later is ignored.
        if (revision != null) this.revision = maxOf(this.revision, revision)
        if (seuils != null) parametres = seuils
        ecrire()
    }

    /**
     * Relève l'analyse d'un épisode.
     *
     * null = rien à dire : identifiant mal formé, serveur injoignable,
     * réponse inintelligible.
     */
    suspend fun analyse(episode: String): AnalyseEpisode? {
        // A malformed identifier never reaches the network.
        if (!estCle(episode)) return null
        // Une analyse disponible déjà gardée évite la requête.
        synchronized(this) { memoire[episode] }?.let { enMemoire ->
            LectureAnalyseEpisode.lire(enMemoire)?.takeIf { it.disponible }?.let { return it }
        }
        // A thrown exception and a non-ok response both count as unreachable.
        val reponse = runCatching { lire(adresse(base(), episode)) }.getOrNull()
        if (reponse == null || !reponse.ok) return null
        val lue = LectureAnalyseEpisode.lire(reponse.corps) ?: return null
        if (lue.disponible) {
            // Kept without its signature. Only available analyses are kept, so an unavailable one
            // is fetched again next time.
            memoriser(mapOf(episode to LectureAnalyseEpisode.sansSignature(reponse.corps)))
        }
        return lue
    }

    /**
     * Les déclarations d'un épisode.
     * null = identifiant mal formé, injoignable ou réponse en erreur.
     */
    suspend fun declarations(episode: String): DeclarationsEpisode? {
        if (!estCle(episode)) return null
        val reponse =
            runCatching { lire(DeclarationsEpisode.adresse(base(), episode)) }.getOrNull()
        if (reponse == null || !reponse.ok) return null
        return DeclarationsEpisode.lire(reponse.corps)
    }

    /**
     * Le nom de l'émission d'un épisode, d'après le serveur. Null si le
     * serveur ne le donne pas.
     */
    suspend fun emissionDeLien(episode: String): String? {
        if (!estCle(episode)) return null
        val reponse =
            runCatching { lire("${base()}/api/v1/instant.php?e=$episode") }.getOrNull()
        if (reponse == null || !reponse.ok) return null
        val objet = analyser(reponse.corps) as? JsonObject ?: return null
        val emission = (objet["emission"] as? JsonPrimitive)?.content
        return emission?.takeIf { it.isNotBlank() }
    }

    /**
     * Les trames de la signature de l'épisode, recopiées telles que le
     * serveur les rend. Null si l'épisode n'a pas de signature.
     */
    suspend fun signature(episode: String): String? {
        if (!estCle(episode)) return null
        val reponse = runCatching { lire(adresse(base(), episode)) }.getOrNull()
        if (reponse == null || !reponse.ok) return null
        if (LectureAnalyseEpisode.lire(reponse.corps)?.signature == null) {
            return null
        }
        // The trames are returned as raw JSON text, not decoded.
        return (analyser(reponse.corps) as? JsonObject)
            ?.get("trames")
            ?.toString()
    }

    /**
     * Demande au serveur d'analyser l'épisode. null = identifiant mal
     * formé, déjà demandé, service injoignable ou réponse autre que 200.
     */
    suspend fun demander(episode: String): AnalyseEpisode? {
        if (!estCle(episode)) return null
        // On ne demande qu'une fois par épisode.
        if (!demandes.add(episode)) return null
        val corps =
            buildJsonObject {
                put("action", "analyser")
                put("id", episode)
            }.toString()
        val reponse = runCatching { poster(CHEMIN, corps) }.getOrNull() ?: return null
        if (reponse.code != 200) return null
        val lue = LectureAnalyseEpisode.lire(reponse.corps) ?: return null
        // Stored without its signature, as in analyse.
        if (lue.disponible) memoriser(mapOf(episode to LectureAnalyseEpisode.sansSignature(reponse.corps)))
        return lue
    }

    /** Signale une plage de pub (en secondes, position sur l'épisode). */
    suspend fun signaler(
        episode: String,
        debutS: Double,
        finS: Double,
        fichier: FichierVise? = null,
        repliSansFichier: Boolean = true,
    ): ResultatSignalement = envoyerPlage("signaler_pub", episode, debutS, finS, fichier, repliSansFichier)

    /** Conteste une plage de pub (en secondes, position sur l'épisode). */
    suspend fun contester(
        episode: String,
        debutS: Double,
        finS: Double,
        fichier: FichierVise? = null,
        repliSansFichier: Boolean = true,
    ): ResultatSignalement = envoyerPlage("contester_pub", episode, debutS, finS, fichier, repliSansFichier)

    private suspend fun envoyerPlage(
        action: String,
        episode: String,
        debutS: Double,
        finS: Double,
        fichier: FichierVise?,
        repliSansFichier: Boolean,
    ): ResultatSignalement {
        if (!estCle(episode)) return ResultatSignalement.ECHEC
        // La plage est ramenée à une longueur entre MIN_PUB_S et MAX_PUB_S.
        val fin = finS.coerceAtLeast(MIN_PUB_S)
        // The bounds are both clamped at 0, so min never exceeds max. With debutS=0 and finS=1000,
        // fin=1000 and debut is pulled up to 400. With debutS=10 and finS=2, fin=3 and debut falls
        // to 0.
        val debut = debutS.coerceIn((fin - MAX_PUB_S).coerceAtLeast(0.0), (fin - MIN_PUB_S).coerceAtLeast(0.0))
        fun corps(avecFichier: Boolean) =
            buildJsonObject {
                put("action", action)
                put("id", episode)
                put("debut_s", debut)
                put("fin_s", fin)
                if (avecFichier && fichier != null) {
                    put("duree_s", fichier.dureeS)
                    fichier.taille?.let { put("taille", it) }
                }
            }.toString()

        var reponse =
            runCatching { poster(CHEMIN, corps(true)) }
                .getOrNull() ?: return ResultatSignalement.ECHEC

        // Refusée avec la description du fichier : la même plage repart
        // une fois sans elle, si l'appelant l'autorise.
        if (reponse.code == 400 && fichier != null) {
            // Without the fallback, the refusal stands and no second request is sent.
            if (!repliSansFichier) return ResultatSignalement.REFUSE
            reponse =
                runCatching { poster(CHEMIN, corps(false)) }
                    .getOrNull() ?: return ResultatSignalement.ECHEC
        }

        return when {
            // 401 and the refusal codes are tested on the final response, which may be the one
            // sent without the file.
            reponse.code == 401 -> ResultatSignalement.NON_ENROLE
            reponse.code == 400 || reponse.code == 404 || reponse.code == 409 ->
                ResultatSignalement.REFUSE

            // A 202 reaches the reading of the body whatever ok says.
            reponse.code != 202 && !reponse.ok -> ResultatSignalement.ECHEC

            else -> {
                val objet = analyser(reponse.corps) as? JsonObject
                // Only an unquoted JSON true matches: the string "true" prints with its quotes and
                // gives RECU.
                if (objet?.get("confirme")?.toString() == "true") {
                    ResultatSignalement.CONFIRME
                } else {
                    ResultatSignalement.RECU
                }
            }
        }
    }

    /**
     * Faut-il demander l'analyse au serveur ? Oui s'il n'y en a pas ou
     * si elle a échoué.
     */
    fun ademander(a: AnalyseEpisode?): Boolean = a == null || a.etat == EtatAnalyse.ECHEC

    @Synchronized
    private fun ecrire() {
        val f = fichier ?: return
        // A failed write is dropped silently; the file keeps its previous content.
        runCatching {
            val objet =
                buildJsonObject {
                    put("revision", revision)
                    put("saut", parametres.saut)
                    put("propose", parametres.propose)
                    put(
                        "analyses",
                        JsonObject(memoire.mapValues { JsonPrimitive(it.value) }),
                    )
                }
            f.parentFile?.mkdirs()
            f.writeText(objet.toString())
        }
    }

    private fun relire() {
        val objet =
            runCatching {
                // A missing file or unreadable JSON leaves the defaults in place.
                fichier?.takeIf { it.isFile }?.let { analyser(it.readText()) }
            }.getOrNull() as? JsonObject ?: return
        // A missing or non-numeric revision restarts at 0.
        revision = (objet["revision"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
        parametres =
            ParametresPubs.depuis(
                (objet["saut"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
                (objet["propose"] as? JsonPrimitive)?.content?.toDoubleOrNull(),
            )
        (objet["analyses"] as? JsonObject)?.forEach { (cle, valeur) ->
            (valeur as? JsonPrimitive)?.content?.let { memoire[cle] = it }
        }
    }

    private fun analyser(texte: String): JsonElement? = runCatching { Json.parseToJsonElement(texte) }.getOrNull()

    companion object {
        const val CHEMIN = "/api/v1/episode.php"

        private const val MAX_GARDEES = 150
        private const val MIN_PUB_S = 3.0
        private const val MAX_PUB_S = 600.0

        /** Un identifiant tient en 16 caractères hexadécimaux : aucun
         *  espace, aucun chemin à forger dans l'adresse. */
        private val CLE = Regex("^[0-9a-f]{16}$")

        fun adresse(
            base: String,
            episode: String,
        ): String = "$base$CHEMIN?id=" + URLEncoder.encode(episode, "UTF-8")
    }
}
