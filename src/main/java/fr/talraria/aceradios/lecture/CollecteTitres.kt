package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.AnalyseIcy
import fr.talraria.aceradios.coeur.CleAudd
import fr.talraria.aceradios.coeur.FauxTitres
import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.PlanTitres
import fr.talraria.aceradios.coeur.PlanificateurCollecte
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.reseau.ClientApiRadios
import fr.talraria.aceradios.reseau.Http
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collecte les titres des stations favorites en arrière-plan, tant que
 * l'application est au premier plan ou en lecture et que la collecte est
 * active dans les réglages.
 *
 * La station écoutée n'est jamais sondée ici.
 *
 * Le repli ICY lit au plus 512 ko en 15 s par relevé.
 */
class CollecteTitres(private val app: RadiosApp) {
    /** Station en cours de lecture, à exclure de la collecte. */
    @Volatile var ecoutee: String? = null

    @Volatile var lecture: Boolean = false
        set(v) { field = v; maj() }

    /** Vrai tant que l'application est au premier plan. */
    @Volatile var premierPlan: Boolean = false
        set(v) { field = v; maj() }

    private var tache: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val planif = PlanificateurCollecte()
    private val prochainOfficiel = ConcurrentHashMap<String, Long>()

    /** Évalué à chaque changement de premier plan ou de lecture. */
    fun maj() {
        val doitCollecter = (premierPlan || lecture) && app.reglages.collecteActive(app.appareil.infos.value?.droits.orEmpty())
        if (doitCollecter) {
            // A loop that is still running is not duplicated.
            if (tache?.isActive != true) tache = scope.launch { boucle() }
        } else {
            tache?.cancel()
            tache = null
        }
    }

    /** Les favoris qui méritent d'être sondés — ni l'écoutée, ni les muettes. */
    private fun stations(): List<Station> {
        val cat = app.catalogue.catalogue ?: return emptyList()
        // Duplicate favourites are sampled once. Ids missing from the catalogue are dropped.
        return app.reglages.favoris.value.distinct().mapNotNull { cat.station(it) }
            .filter { it.id != ecoutee && !it.muette }
            .filter {
                val plan = PlanTitres.pour(it, app.catalogue.idsRadioFrance)
                plan.api != null || plan.historique != null || plan.lireFlux || plan.officiel
            }
    }

    private suspend fun boucle() {
        while (scope.isActive) {
            val candidates = stations()
            // Cadences ajustées selon le mode sobriété.
            planif.intervalleStation = app.sobriete.cadenceMs(150L)
            planif.ecartGlobal = app.sobriete.cadenceMs(10L)
            val (id, attente) = planif.choisir(candidates.map { it.id }, System.currentTimeMillis())
            if (id == null) {
                delay(attente)
                continue
            }
            // id was chosen from these candidates, so a match exists.
            val station = candidates.first { it.id == id }
            val (titre, code, retryAfter) = relever(station)
            // Only 2xx codes count as success. Code 0, from network errors or a null API result,
            // counts as a failure.
            planif.noter(id, System.currentTimeMillis(), code in 200..299, retryAfter)
            if (titre != null) enregistrer(station, titre)
        }
    }

    /**
     * Relève le titre en cours d'une station : source officielle, API, ou
     * repli ICY sur le flux ([PlanTitres.lireFlux]), ce dernier étant
     * suspendu pendant la lecture.
     */
    private suspend fun relever(s: Station): Triple<Titre?, Int, Long?> {
        val plan = PlanTitres.pour(s, app.catalogue.idsRadioFrance)
        if (plan.officiel) return releverOfficiel(s)
        val api = plan.api ?: plan.historique
        if (api == null) {
            if (!plan.lireFlux) return Triple(null, 200, null) // rien à relever pour cette station
            // 200 is returned so the scheduler records a success rather than a failure.
            if (lecture) return Triple(null, 200, null) // pas de relevé de flux pendant la lecture
            val ecoute = app.site.flux(s) ?: return Triple(null, 0, null)
            // HLS playlists carry no ICY metadata. The query string is dropped so that
            // "x.m3u8?t=1" still matches.
            if (ecoute.url.substringBefore('?').endsWith(".m3u8")) return Triple(null, 200, null)
            return withContext(FIL_ICY) { icyCourt(ecoute.url, ecoute.referer, s.nom) }
        }
        return ClientApiRadios.lire(s, api)?.let { (t, info) -> Triple(t?.enCours, info.code, info.retryAfter) } ?: Triple(null, 0, null)
    }

    /**
     * Relevé de l'historique officiel d'une station, avec une prochaine
     * lecture planifiée selon [HistoriqueOfficiel.prochaineLecture], ou selon
     * [HistoriqueOfficiel.PAUSES] en cas d'échec.
     */
    private suspend fun releverOfficiel(s: Station): Triple<Titre?, Int, Long?> {
        val now = System.currentTimeMillis() / 1000
        // Times here are in seconds. A station with no entry is read immediately.
        if (now < (prochainOfficiel[s.id] ?: 0L)) return Triple(null, 200, null)
        val releve = app.officiel.lire(s, intervalle = 60L) ?: return Triple(null, 200, null)
        val source = app.officiel.source(s)
        val cadence = source?.intervalleS ?: 60L

        if (releve.etat == "lecture") {
            prochainOfficiel[s.id] = now + 60L
            return Triple(null, 200, null)
        }
        if (releve.etat != "ok") {
            // On failure the wait is the longer of the source cadence and the first pause.
            prochainOfficiel[s.id] = now + maxOf(cadence, HistoriqueOfficiel.PAUSES[0])
            return Triple(null, 200, null)
        }
        prochainOfficiel[s.id] = now + HistoriqueOfficiel.prochaineLecture(releve.entrees, now, cadence)
        // The newest entry goes straight into history as OFFICIEL, without the fake-title checks
        // done in enregistrer.
        val lecture = releve.entrees.maxByOrNull { it.heure }
        if (lecture != null) {
            app.historique.noter(s.id, Titre(lecture.artiste, lecture.titre, lecture.heure, lecture.duree?.let { lecture.heure + it }, lecture.pochette), Methode.OFFICIEL)
        }
        // The title is already recorded, so null is returned to avoid a second COLLECTE record.
        return Triple(null, 200, null)
    }

    /** Lecture ICY brève : cherche un titre dans les blocs de métadonnées du flux, dans les limites de volume et de durée. */
    private fun icyCourt(url: String, referer: String?, nom: String): Triple<Titre?, Int, Long?> {
        // Seuls les flux https sont relevés.
        if (!url.startsWith("https://")) return Triple(null, 0, null)
        val con = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("User-Agent", Http.USER_AGENT)
                setRequestProperty("Icy-MetaData", "1")
                referer?.let { setRequestProperty("Referer", it) }
            }
        } catch (e: IOException) { return Triple(null, 0, null) }
        try {
            val code = con.responseCode
            // Retry-After is kept only when it is a plain number. An HTTP-date gives null.
            if (code != 200) return Triple(null, code, con.getHeaderField("Retry-After")?.toLongOrNull())
            // Without icy-metaint the stream carries no metadata. This still counts as a success.
            val metaint = con.getHeaderField("icy-metaint")?.trim()?.toIntOrNull()
                ?: return Triple(null, HttpURLConnection.HTTP_OK, null) // pas de métadonnées, rien à lire
            val input = con.inputStream
            val debut = System.currentTimeMillis()
            var recu = 0
            // Both limits are checked only before each audio chunk, so one pass can overshoot
            // them. recu counts audio bytes only, not metadata.
            while (recu < VOLUME_MAX && System.currentTimeMillis() - debut < DELAI_LECTURE_MAX) {
                var restant = metaint
                val tampon = ByteArray(8192)
                while (restant > 0) {
                    val lu = input.read(tampon, 0, minOf(restant, tampon.size))
                    if (lu < 0) return Triple(null, 200, null)
                    restant -= lu
                    recu += lu
                }
                // A length byte of 3 means 48 bytes follow. At end of stream read() returns -1, so
                // the size is -16, which the next check catches.
                val taille = input.read() * 16 // octet de longueur : taille du bloc en multiples de 16 octets.
                if (taille < 0) return Triple(null, 200, null)
                // A zero length means no new metadata for this interval, so the next audio chunk
                // is read.
                if (taille == 0) continue
                val bloc = ByteArray(taille)
                var fait = 0
                while (fait < taille) {
                    val lu = input.read(bloc, fait, taille - fait)
                    if (lu < 0) break
                    fait += lu
                }
                // ICY pads each block with NUL bytes up to the 16-byte multiple. A block cut short
                // by end of stream is also left zero-filled at the end.
                val texte = String(bloc, Charsets.UTF_8).trimEnd('\u0000')
                AnalyseIcy.titre(null, texte, nom)?.let { return Triple(it, 200, null) }
                if (AnalyseIcy.estPublicite(texte)) continue // bloc publicitaire : passer au suivant.
                // Only the first block that is not an ad is examined. A block without a recognised
                // title ends the read.
                return Triple(null, 200, null) // bloc sans titre reconnu
            }
            return Triple(null, 200, null)
        } catch (e: IOException) {
            return Triple(null, 0, null)
        } finally {
            con.disconnect()
        }
    }

    private fun enregistrer(s: Station, t: Titre) {
        val nomRadio = s.nom
        val groupe = app.catalogue.catalogue?.libelleGroupe(s.groupe)
        if (FauxTitres.estFaux(t, nomRadio, groupe ?: "")) return
        if (app.techniques.technique(s.id, t.artiste, t.titre, s.nom)) return
        // This must be read before noting, or the comparison would always see the new title
        // itself.
        val derniere = app.historique.station(s.id).firstOrNull()
        app.historique.noter(s.id, t, Methode.COLLECTE)
        // A station with no history counts as a new title.
        val nouveau = derniere?.cle != Normalisation.cleTitre(t.artiste, t.titre)
        val droits = app.appareil.infos.value?.droits.orEmpty()
        // Uploads need a token for the configured base and the "titres" right.
        if (nouveau && app.appareil.jetonPour(app.reglages.base.value) != null && CleAudd.peut(droits, "titres")) {
            app.remontees.modifier { l -> l.ajouter(s.id, Methode.COLLECTE, listOf(t), System.currentTimeMillis() / 1000) }
            RemonteeWorker.planifier(app)
        }
    }

    private companion object {
        /** Volume maximal lu par relevé ICY. */
        private const val VOLUME_MAX = 512 * 1024
        private const val DELAI_LECTURE_MAX = 15_000L
        /** Fil unique pour tous les relevés ICY. */
        val FIL_ICY = Executors.newSingleThreadExecutor { r ->
            Thread(r, "releve-icy").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }.asCoroutineDispatcher()
    }
}
