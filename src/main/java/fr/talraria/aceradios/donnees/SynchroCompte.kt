package fr.talraria.aceradios.donnees

import android.content.Context

import fr.talraria.aceradios.coeur.AliasStations
import fr.talraria.aceradios.coeur.CopieLocale
import fr.talraria.aceradios.coeur.Ecoute
import fr.talraria.aceradios.coeur.ElementSynchro
import fr.talraria.aceradios.coeur.Empreinte
import fr.talraria.aceradios.coeur.EtatSynchro
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.PochetteRadio
import fr.talraria.aceradios.coeur.Synchro
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TitreEcarte
import fr.talraria.aceradios.coeur.chaine
import fr.talraria.aceradios.coeur.nombre
import fr.talraria.aceradios.emissions.synchro.SynchroPodcastsApp
import fr.talraria.aceradios.reseau.ClientSite

import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import java.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Synchronisation avec le compte : on pousse et on tire l'état (favoris, aimés, écartés,
 * écoutes…). Pendant l'application d'un élément reçu, l'indicateur [application] empêche
 * que ce changement extérieur soit renvoyé comme une modification locale. L'état de la
 * synchronisation ([etat]) est conservé dans un fichier.
 */
class SynchroCompte(
    context: Context,
    private val reglages: Reglages,
    private val appareil: Appareil,
    private val site: ClientSite,
    private val aimes: StockAimes,
    val ecartes: StockEcartes,
    val ecoutes: StockEcoutes,
    /** Le dépôt du suivi (titres, extraits), s'il y en a un. */
    private val local: (() -> DepotLocal)? = null,
    /** Accesseur du jeu d'alias de stations. */
    private val alias: () -> Map<String, String> = { emptyMap() },
    /** Le pont émissions (abonnements + progression), s'il y en a un. */
    private val podcasts: (() -> SynchroPodcastsApp)? = null,
) : CopieLocale {

    // les clés inconnues de l'état enregistré sont ignorées
    private val json = Json { ignoreUnknownKeys = true }
    private val fichier = FichierJson(File(context.filesDir, "synchro.json"))

    // A missing or unreadable file, or JSON that fails to decode, falls back to a fresh
    // EtatSynchro, so bad saved state never blocks construction.
    @Volatile private var etat: EtatSynchro = fichier.lire()?.let {
        runCatching { json.decodeFromString(EtatSynchro.serializer(), it) }.getOrNull()
    } ?: EtatSynchro()

    // Declared after etat on purpose: affiche() reads etat, and property initializers run in
    // order, so placing this above etat would read it before it is set.
    private val _affiche = MutableStateFlow(affiche(false))
    /** L'état de la synchronisation pour l'affichage. Jamais l'identifiant/jeton. */
    val affiche: StateFlow<EtatAffiche> = _affiche.asStateFlow()

    /** Vrai pendant l'application d'un élément reçu : ce changement ne déclenche pas de
     *  nouvelle synchronisation. */
    @Volatile private var application = false

    /** La période de la synchronisation au premier plan (15 min par défaut). */
    var periodeMs: () -> Long = { 15L * 60_000L }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val verrou = Mutex()
    private var regroupement: Job? = null
    private var periodique: Job? = null

    /** Vrai si la synchronisation peut tourner : réglage actif + compte lié
     *  + droit « préférences ». */
    fun possible(): Boolean =
        reglages.synchro.value && appareil.jetonPour(reglages.base.value) != null &&
            appareil.infos.value?.droits?.contains("preferences") == true

    private fun affiche(enCours: Boolean) = EtatAffiche(
        possible = possible(), actif = etat.actif, derniere = etat.derniere,
        erreur = etat.erreur, elements = etat.connus.size, enCours = enCours,
        suiviRefuse = etat.suiviRefuse,
    )

    /** À appeler au démarrage : synchronise tout de suite, puis observe les stocks et les
     *  réglages du compte. */
    fun demarrer() {
        podcasts?.invoke()?.let { pont ->
            // le pont émissions reprend nos conditions et notre regroupement des changements
            pont.possible = this::possible
            pont.signaler = this::signaler
            pont.demarrer()
        }
        scope.launch { synchroniser() }
        // Tout changement (favori, aimé, écarté, écoute, pochette) → on pousse après un court délai.
        // N'EST PAS un changement du joueur s'il vient de l'application d'un élément reçu.
        scope.launch {
            // drop(1) skips the value each StateFlow replays on collection, so only changes made
            // after start trigger a push.
            merge(reglages.favoris.drop(1), aimes.liste.drop(1), ecartes.liste.drop(1),
                ecoutes.liste.drop(1), reglages.pochetteRadioStations.drop(1))
                .collect { if (!application) signaler() }
        }
        // Un changement du compte (infos, on/off, base) → on rafraîchit l'affichage et on resynchronise.
        scope.launch {
            // possible() depends on these flows, so the display is recomputed before the resync is
            // scheduled.
            merge(appareil.infos.drop(1), reglages.synchro.drop(1), reglages.base.drop(1))
                .collect { _affiche.value = affiche(false); signaler() }
        }
    }

    /** On lève le refus de suivi noté dans l'état, puis on resynchronise. */
    fun suiviRetabli() { if (etat.suiviRefuse) { etat = etat.copy(suiviRefuse = false); signaler() } }

    /** Un changement de données locales se produit : on resynchronise après un délai de regroupement
     *  (une rafale d'écritures → une seule synchro). */
    fun signaler() {
        regroupement?.cancel()
        // Each signal restarts the 10 s wait, so a burst of writes closer together than that ends
        // in a single synchronisation.
        regroupement = scope.launch { delay(10_000); synchroniser() }
    }

    /** Bascule au premier / à l'arrière-plan : la synchronisation périodique ne tourne qu'au premier plan. */
    fun premierPlan(oui: Boolean) {
        // The previous periodic job is always cancelled, so going to the background stops it and a
        // repeated foreground call never runs two loops.
        periodique?.cancel()
        if (oui) podcasts?.invoke()?.alOuverture()
        if (!oui) return
        periodique = scope.launch {
            while (true) {
                // periodeMs is read on every pass, so a changed period applies from the next wait.
                // The first run comes one full period after the call, not at once.
                delay(periodeMs())
                synchroniser()
            }
        }
    }

    /** Une synchronisation sérialisée (verrou). Impossible → on met seulement l'affichage à jour. */
    suspend fun synchroniser() = verrou.withLock {
        // Checked under the lock, so conditions that changed while waiting for the lock are
        // respected.
        if (!possible()) {
            _affiche.value = affiche(false)
            return@withLock
        }
        _affiche.value = affiche(true)
        val base = reglages.base.value
        // The token is read once here; a null token makes the request callback report code 0
        // without any network call.
        val jeton = appareil.jetonPour(base)
        val resultat = withContext(Dispatchers.IO) {
            Synchro.synchroniser(etat, base, this@SynchroCompte, System.currentTimeMillis(),
                podcasts?.invoke()?.synchro) { corps ->
                if (jeton == null) Triple(0, "", null) // ne devrait pas arriver (possible() testait le jeton)
                else runBlocking {
                    // The request callback is a plain lambda, so the suspending post is run with
                    // runBlocking on the IO thread.
                    val r = site.post("/api/v1/synchro.php", corps, jeton)
                    Triple(r.code, r.corps, r.retryAfter)
                }
            }
        }
        // The new state is kept in memory before being written, so the display below always
        // reflects the result even if the write is slow.
        etat = resultat
        withContext(Dispatchers.IO) {
            fichier.ecrire(json.encodeToString(EtatSynchro.serializer(), resultat))
            // le pont émissions enregistre sa progression puis republie la liste locale
            podcasts?.invoke()?.let { it.enregistrer(); it.rafraichir() }
        }
        _affiche.value = affiche(false)
    }

    // --- constituer l'ensemble local (CopieLocale.elements) ---

    override fun elements(): Map<String, JsonObject> {
        val r = mutableMapOf<String, JsonObject>()
        // favoris (les identifiants valides seulement)
        reglages.favoris.value.sorted().filter { Synchro.idValide(it) }
            .forEach { r["favori|$it"] = JsonObject(emptyMap()) }
        // aimés ; les écartés sont poussés avec avis −1 (un aimé de même clé l'emporte)
        aimes.liste.value.forEach { t ->
            Synchro.donneesAime(t.artiste, t.titre, t.le, t.youtube)
                ?.let { (c, d) -> r["aime|$c"] = d }
        }
        // Liked titles are added first, and putIfAbsent makes a liked entry win over a discarded
        // one with the same key.
        ecartes.liste.value.forEach { t ->
            Synchro.donneesAime(t.artiste, t.titre, t.le, null, -1)
                ?.let { (c, d) -> r.putIfAbsent("aime|$c", d) }
        }
        // écoutes
        ecoutes.liste.value.forEach { e ->
            Synchro.donneesEcoute(e)?.let { (c, d) -> r["ecoute|$c"] = d }
        }
        // types étendus (réglages de station, titres, extraits)
        if (Synchro.typesEtendus) elementsEtendus(r)
        return r
    }

    /** L'ensemble des types étendus : les réglages de station + les titres repérés et les extraits
     *  du suivi local. Lit le dépôt du suivi ([local]) ; voir [elements]. */
    private fun elementsEtendus(r: MutableMap<String, JsonObject>) {
        // réglage de pochette de chaque station radio
        reglages.pochetteRadioStations.value.sorted()
            .forEach { id -> Synchro.donneesStationReglage(id)?.let { (c, d) -> r["station_reglage|$c"] = d } }

        val depot = local?.invoke() ?: return
        // A failure while reading the store stops silently; entries already added to r are kept.
        runCatching {
            // titres repérés (au plus 3000, sur les 90 derniers jours)
            val tles = depot.titresDepuis(System.currentTimeMillis() / 1000 - 90 * 86400, limite = 3000)
            for (t in tles) Synchro.donneesTitre(t.station, t.artiste, t.titre, t.debut, t.fin, t.methode)
                ?.let { (c, d) -> r["titre|$c"] = d }
            // extraits (métadonnées + empreintes)
            for (x in depot.extraits()) {
                val emp = depot.empreintesDe(x)
                Synchro.donneesExtrait(x.artiste, x.titre, x.station, x.position, x.duree, emp)
                    ?.let { (c, d) -> r["extrait|$c"] = d }
            }
        }
    }

    // --- appliquer ce qui est reçu ---

    override fun appliquer(recu: ElementSynchro) {
        // on passe d'abord l'élément reçu par les alias de stations
        val vu = AliasStations.elementRecu(runCatching { alias() }.getOrDefault(emptyMap()), recu)
        // Set before the try and cleared in finally, so every early return inside the when still
        // resets the flag.
        application = true
        try {
        when (vu.type) {
            "favori" -> {
                // Invalid ids are dropped, the same filter elements() applies when pushing.
                if (!Synchro.idValide(vu.cle)) return
                reglages.definirFavori(vu.cle, !vu.supprime)
            }
            "aime" -> {
                val p = vu.cle
                val d = vu.donnees
                // A deletion clears the key from both liked and discarded.
                if (vu.supprime) { aimes.retirerSynchro(p); ecartes.definir(p, null); return }
                val artiste = d.chaine("artiste").orEmpty()
                val titre = d.chaine("titre") ?: return
                val avis = d.nombre("avis")
                // A missing avis gives null, which is not -1, so it counts as liked.
                if (avis != -1L) { // aimé
                    ecartes.definir(p, null) // un aimé l'emporte sur un écarté de même clé
                    val le = d.nombre("le")
                    // Only a URL with this prefix yields an id, namely the rest of the URL; any
                    // other URL gives null.
                    val extraitId = d.chaine("url")?.takeIf { it.startsWith("https://music.youtube.com/watch?v=") }
                        ?.removePrefix("https://music.youtube.com/watch?v=")
                    aimes.appliquerSynchro(artiste, titre, le, extraitId, d.chaine("station"))
                } else { // écarté (avis -1)
                    aimes.retirerSynchro(p)
                    ecartes.definir(p, TitreEcarte(artiste, titre, d.nombre("le")))
                }
            }
            "ecoute" -> {
                val p = vu.cle
                // The key is "station|debut", split at the last '|', so a station id may itself
                // contain '|'. "radio|1200" gives station "radio" and debut 1200.
                val debut = p.substringAfterLast('|').toLongOrNull() ?: return
                val stationId = p.substringBeforeLast('|')
                if (vu.supprime) ecoutes.fusionner(emptyList(), setOf(stationId to debut))
                else ecoutes.fusionner(listOf(
                    Ecoute(stationId, debut, vu.donnees.nombre("duree") ?: 0L)))
            }
            "titre" -> {
                // Without a tracking store, received titles are ignored.
                val depot = local?.invoke() ?: return
                val stationId = vu.cle.substringBeforeLast('|')
                val debut = vu.cle.substringAfterLast('|').toLongOrNull() ?: return
                if (vu.supprime) { depot.retirerTitre(stationId, debut); return }
                val d = vu.donnees
                // An unknown or missing method code gives null.
                val methode = Methode.entries.firstOrNull { it.code == d.chaine("methode") }
                depot.noterTitre(
                    stationId, Titre(d0(vu, "artiste"), d0(vu, "titre"),
                        debut, d.nombre("fin")), methode, debut, "synchro")
            }
            "extrait" -> {
                val depot = local?.invoke() ?: return
                // Excerpts are never deleted by sync, and one already known is not overwritten.
                if (vu.supprime || depot.possede(vu.cle)) return // déjà là
                val b64 = vu.donnees.chaine("empreintes") ?: return
                val bytes = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return
                // chaque empreinte : un int puis un short non signé (6 octets)
                val bb = ByteBuffer.wrap(bytes)
                val emp = ArrayList<Empreinte>(bytes.size / 6)
                // Each fingerprint is 6 bytes, read big-endian (the ByteBuffer default): an int,
                // then a short widened to unsigned with `and 0xFFFF`, so a short of -1 becomes
                // 65535. Leftover bytes are dropped; 13 bytes give 2 fingerprints and the last
                // byte is ignored.
                repeat(bytes.size / 6) { emp.add(Empreinte(bb.getInt(), bb.short.toInt() and 0xFFFF)) }
                // A missing duration defaults to 20.
                val duree = vu.donnees.nombre("duree")?.toInt() ?: 20
                depot.apprendre(
                    Titre(d0(vu, "artiste"), d0(vu, "titre")),
                    emp, duree, vu.donnees.chaine("station"),
                    vu.donnees.nombre("position")?.toInt(), null, vu.cle, "synchro")
            }
            "station_reglage" -> {
                // le réglage de pochette d'une station radio : appliqué tel quel, ou effacé
                if (!PochetteRadio.ID_STATION.matches(vu.cle)) return
                reglages.definirPochetteRadio(vu.cle,
                    PochetteRadio.stationMarquee(vu.supprime, vu.donnees))
            }
            // autres types : ignorés sans erreur
        }
        } finally { application = false }
    }

    /** Le texte du champ [k] de l'élément, vide s'il manque. */
    private fun d0(e: ElementSynchro, k: String): String = e.donnees.chaine(k) ?: ""

    // --- sauvegarde manuelle ---

    fun exporter(): String = exporterBase()

    /** Les favoris/aimés/écartés/écoutes terminées, exportés en texte. */
    private fun exporterBase(): String = Synchro.exporter(
        Synchro.Sauvegarde(
            favoris = reglages.favoris.value.sorted(),
            titres = aimes.liste.value.map {
                Synchro.TitreSauve(it.artiste, it.titre, it.le, it.youtube, 1)
            } + ecartes.liste.value.map {
                Synchro.TitreSauve(it.artiste, it.titre, it.le, null, -1)
            },
            ecoutes = ecoutes.liste.value.filter { !it.ouverte },
        ),
        Instant.now().toString(),
    )

    /** La restauration : tout passe par les mêmes fonctions que la synchronisation.
     *  Retourne le nombre de favoris, titres et écoutes lus. */
    fun importer(texte: String): Triple<Int, Int, Int> {
        val s = Synchro.importer(texte)
        s.favoris.forEach { reglages.definirFavori(it, true) }
        s.titres.forEach { t ->
            val cle = Synchro.cleAime(t.artiste, t.titre)
            // avis -1 restores a discarded title; any other value restores a liked one.
            if (t.avis == -1) ecartes.definir(cle, TitreEcarte(t.artiste, t.titre, t.le))
            else aimes.appliquerSynchro(t.artiste, t.titre, t.le, t.youtube, null)
        }
        ecoutes.fusionner(s.ecoutes)
        // The writes above also fire the observers; since signaler restarts the delay, they still
        // end in one synchronisation.
        signaler()
        // The counts are of entries read from the text, not of entries that actually changed.
        return Triple(s.favoris.size, s.titres.size, s.ecoutes.size)
    }
}
