package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.BaseAce
import fr.talraria.aceradios.coeur.Empreinte
import fr.talraria.aceradios.coeur.MemoireAppris
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.MotifPochette
import fr.talraria.aceradios.coeur.PochetteBase
import fr.talraria.aceradios.coeur.ResultatApprentissage
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.reseau.ClientSite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.File
import java.util.concurrent.ConcurrentHashMap

// La couche données de la BASE ACÉ : reconnaissance, empreintes et
// pochettes mandatées. La logique pure — quoi envoyer, comment lire la
// réponse, quand soumettre — est dans coeur.BaseAce ; ici, assemblage
// avec les réglages, la sonde d'appareil (jeton, droits) et le client
// du site.
class DepotBaseAce(
    context: Context,
    private val reglages: Reglages,
    private val appareil: Appareil,
    private val site: ClientSite,
) {
    // Mémorisation locale des titres dont les empreintes ont été
    // soumises, dans un fichier autonome (appris.json).
    private var appris: MemoireAppris? = null
    private val fichierAppris = File(context.filesDir, "appris.json")
    private val verrou = Mutex()

    // Pochettes mandatées par titre (hit comme miss, 1 h) et URL
    // proposées à la BD cette séance.
    private val pochettes = ConcurrentHashMap<String, Pair<PochetteBase?, Long>>()
    private val proposees: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Liens exclus par le site (pochettes.exclues), indexés par titre.
    // `synchronized` n'enjambe jamais un appel réseau.
    private val exclusSite = HashMap<String, List<String>>()

    fun exclueSite(artiste: String, titre: String, url: String?): Boolean =
        BaseAce.exclue(url, synchronized(exclusSite) { exclusSite[Titre(artiste, titre).cle] } ?: emptyList())

    private fun droits(): List<String> = appareil.infos.value?.droits ?: emptyList()

    private fun jeton(): String? = appareil.jetonPour(reglages.base.value)

    fun peutReconnaitre(): Boolean = jeton() != null && BaseAce.peutReconnaitre(droits())

    // Une erreur terminale, pour dire à l'utilisateur POURQUOI la base
    // ACÉ ne répond pas. null si tout est en ordre.
    fun motifIndisponible(): String? = when {
        jeton() == null -> "appareil non enrôlé : Réglages › Appareil pour utiliser la base acé"
        !BaseAce.peutReconnaitre(droits()) -> "cet appareil n'a pas le droit de reconnaître : Réglages › Appareil › Autoriser"
        else -> null
    }

    fun contribue(): Boolean = jeton() != null && reglages.contribue(droits())

    // Envoi bloquant au site, pour les appelants hors coroutine.
    fun posterBloquant(chemin: String, corps: String): Pair<Int, String> = poster(chemin, corps, false)

    /**
     * runBlocking holds the calling thread until the site answers.
     */
    private fun poster(chemin: String, corps: String, rangement: Boolean): Pair<Int, String> = runBlocking {
        // Without a token, returns (0, "") and never reaches the site or the limits.
        val jeton = jeton() ?: return@runBlocking 0 to ""
        // Limites locales avant l'envoi : un 429 local n'appelle pas
        // le site.
        val limites = ClientSite.limites
        if (chemin == "/api/v1/reconnaitre.php") {
            // Recognition has its own budget, and rangement is passed through to it. The attempt
            // is counted before sending, so a failed call still uses it.
            if (!limites.peutReconnaitre(rangement)) return@runBlocking 429 to ""
            limites.noterReconnaissance()
        } else if (limites.enPause(chemin)) return@runBlocking 429 to ""
        val r = site.post(chemin, corps, jeton)
        limites.noter(chemin, r.code, r.retryAfter)
        r.code to r.corps
    }

    private suspend fun memoire(): MemoireAppris {
        appris?.let { return it }
        val chargee = withContext(Dispatchers.IO) {
            val table = runCatching {
                Json.parseToJsonElement(fichierAppris.readText()).jsonObject
                    .mapValues { it.value.jsonPrimitive.long }
            }.getOrDefault(emptyMap())
            MemoireAppris(table)
        }
        // Loaded once and then reused. A missing or unreadable file gives an empty memory rather
        // than an error. Callers hold verrou, so two coroutines never load it twice.
        return chargee.also { appris = it }
    }

    suspend fun dejaAppris(t: Titre): Boolean =
        verrou.withLock { memoire().deja(t, System.currentTimeMillis() / 1000) }

    /**
     * Reads the cached memory without the lock, so this is 0 until dejaAppris or noterAppris has
     * loaded the file.
     */
    fun getNombreAppris(): Int = appris?.taille ?: 0

    private suspend fun noterAppris(t: Titre) = verrou.withLock {
        val memoire = memoire()
        memoire.noter(t, System.currentTimeMillis() / 1000)
        val table = memoire.entrees().mapValues { JsonPrimitive(it.value) }
        val corps = JsonObject(table).toString()
        withContext(Dispatchers.IO) {
            // Écriture atomique : un kill au milieu n'altère pas la
            // mémoire d'apprentissage.
            val tmp = File(fichierAppris.parentFile, "appris.json.tmp")
            tmp.writeText(corps)
            // Writing the temp file first means a kill during writeText leaves appris.json as it
            // was; the rename then swaps in the full new content.
            tmp.renameTo(fichierAppris)
        }
    }

    // Soumet des empreintes capturées côté client. Filtres de cette couche :
    // appareil autorisé à contribuer, assez d'empreintes (≥ 50), et
    // pas déjà appris. Le résultat du site est renvoyé tel quel pour
    // l'affichage ; seul un AReessayer ne marque pas le titre comme
    // appris.
    suspend fun apprendre(
        t: Titre,
        methode: Methode,
        e: List<Empreinte>,
        dureeS: Double,
        station: String?,
        position: Int?,
    ): ResultatApprentissage? {
        // dejaAppris is last, so the lock and the file load happen only when the cheaper filters
        // pass.
        if (!contribue() || e.size < 50 || dejaAppris(t)) return null
        val jeton = jeton() ?: return null
        val corps = BaseAce.corpsApprendre(t, methode, e, dureeS, station, position)
        val r = site.post("/api/v1/empreintes.php", corps, jeton)
        val resultat = BaseAce.lireApprendre(r.code, r.corps)
        // Refusals are marked too, so a title is never resubmitted unless the site asks for a
        // retry.
        if (resultat !is ResultatApprentissage.AReessayer) noterAppris(t)
        return resultat
    }

    // Pochettes mandatées par la BASE ACÉ. Échecs absorbés (null) : la
    // pochette reste optionnelle. Les réponses sont gardées 1 h pour ne
    // pas rappeler le site à chaque émission d'un même titre.
    suspend fun pochette(artiste: String, titre: String): PochetteBase? {
        jeton() ?: return null // sans jeton, aucun appel
        val cle = Titre(artiste, titre).cle
        val maintenant = System.currentTimeMillis()
        pochettes[cle]?.let { (base, quand) ->
            if (maintenant - quand < 3_600_000) return base
        }
        val r = site.get(BaseAce.urlPochette(site.base, artiste, titre), avecJeton = true)
        // 0 / 429 / 5xx : échec éphémère — on ne mémorise rien. Les
        // autres réponses (2xx sans hit, 404) se mémorisent.
        if (r.code == 0 || r.code == 429 || r.code >= 500) return null
        val base = if (r.ok) BaseAce.lirePochette(r.corps) else null
        // Liens exclus par le site (pochettes.exclues), pour le filtre
        // des sources proposées.
        synchronized(exclusSite) {
            // Exclusions are read from every cached response, including a 404 body, and replace
            // any earlier list for the title.
            exclusSite[cle] = BaseAce.lireExclues(r.corps)
            // Past 500 titles, 100 keys are dropped in HashMap order, not oldest first. For
            // example, 501 entries drop to 401.
            if (exclusSite.size > 500) exclusSite.keys.take(100).forEach(exclusSite::remove)
        }
        pochettes[cle] = base to maintenant
        // Same bound as exclusSite. Which 100 keys go depends on map iteration order, not age.
        if (pochettes.size > 500) pochettes.keys.take(100).forEach(pochettes::remove)
        return base
    }

    // SIGNALEMENT d'une pochette : n'envoie RIEN quand l'appareil n'a
    // pas le droit (titres ou reconnaitre). URL vérifiée au client
    // d'abord (https public). La réponse purge la mémoire 1 h du titre.
    suspend fun signalerPochette(
        artiste: String,
        titre: String,
        url: String,
        motif: MotifPochette,
    ): BaseAce.ResultatSignalement? {
        Adresses.httpsPublique(url) ?: return null
        if (droits().none { it == "titres" || it == "reconnaitre" }) return null
        val jeton = jeton() ?: return null
        if (ClientSite.limites.enPause("/api/v1/pochettes-signalement.php")) return null
        val corps = BaseAce.corpsSignalement(artiste, titre, url, motif)
        val r = site.post("/api/v1/pochettes-signalement.php", corps, jeton)
        ClientSite.limites.noter("/api/v1/pochettes-signalement.php", r.code, r.retryAfter)
        // The cache entry is purged whatever the response code, so the next pochette call goes
        // back to the site.
        pochettes.remove(Titre(artiste, titre).cle)
        return BaseAce.lireSignalement(r.code, r.corps)
    }

    // Propose au site l'URL de pochette trouvée par la capture client.
    // Filtres de cette couche : contribution autorisée, source
    // partageable, pas exclue par le site, pas en pause, pas déjà
    // proposée cette séance.
    suspend fun proposer(
        artiste: String,
        titre: String,
        source: String,
        url: String,
        mbidReleaseGroup: String? = null,
        mbidRecording: String? = null,
    ): Boolean {
        if (!contribue() || !BaseAce.partageable(source, url)) return false
        // Déjà balisé CÔTÉ SITE (pochettes.exclues) : ne pas la
        // reproposer.
        if (exclueSite(artiste, titre, url)) return false
        val cleProposition = "${Titre(artiste, titre).cle}|$url"
        // The pause is checked before marking the proposal, so a proposal blocked by a pause can
        // be sent again later.
        if (ClientSite.limites.enPause("/api/v1/pochettes.php")) return false
        // The key is added before the post, so concurrent calls for the same title and URL send
        // only once. A failed post keeps its key, so it is not retried this session.
        if (!proposees.add(cleProposition)) return false
        val jeton = jeton() ?: return false
        val corps = BaseAce.corpsPochette(artiste, titre, source, url, mbidReleaseGroup, mbidRecording)
        val r = site.post("/api/v1/pochettes.php", corps, jeton)
        ClientSite.limites.noter("/api/v1/pochettes.php", r.code, r.retryAfter)
        // Une pochette acceptée renvoyée par le site entre dans le
        // cache du titre.
        if (r.ok) BaseAce.lirePochette(r.corps)?.let { pochettes[Titre(artiste, titre).cle] = it to System.currentTimeMillis() }
        return r.ok
    }
}
