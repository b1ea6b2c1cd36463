/*
 * Mirrors local podcast state (followed shows, episode listening states and the play queue) into
 * an `EtatPodcasts` snapshot, exchanges it with a server, and applies what the server sends back
 * to the local `DepotPodcasts`. Outgoing flow: `observerEtDire` reads the store into `e`, and
 * `preparerEnvois` compares each element's SHA-1 against `connus` to pick what changed. `envoye`
 * records what went out. Incoming flow: `recevoir` merges each element through `ReglesPodcasts`,
 * writes the result into the store, and may queue position conflicts as questions. All public
 * entry points lock on the instance, and every change to `e` goes through `ecrireEtat`, which
 * throttles persistence.
 */
package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.ElementSynchro
import fr.talraria.aceradios.coeur.Synchro
import fr.talraria.aceradios.coeur.emissions.CleEpisode
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.SuiviEmission

import java.security.MessageDigest

import kotlin.math.abs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Synchronisation des podcasts (emissions suivies, episodes, file) avec le serveur. Rien n'est
 * observe, envoye ni recu sans consentement.
 */
class PodcastsSynchro internal constructor(
    private val depot: DepotPodcasts,
    etat0: EtatPodcasts,
    private val ecrire: (String) -> Unit,
    private val horloge: () -> Long = { System.currentTimeMillis() },
    private val appareil: () -> String = { "Telephone" },
    private val possible: () -> Boolean = { true },
    private val signaler: () -> Unit = {},
    /** Recoit les erreurs de traitement d'un element recu. */
    private val surErreur: (Throwable) -> Unit = {},
) : PontPodcasts {
    /** Derniere ecriture reelle de l'etat. */
    private var ecritLe = 0L
    // Time of the last `rapprocher` run, compared against `RAPPROCHER_MIN_MS`; it is only kept in
    // memory.
    private var rapprocheLe = 0L

    /** Un changement existe en memoire, pas encore ecrit. */
    private var sale = false

    // The whole sync state; it is never mutated in place but replaced by `copy`, so readers of
    // `etat()` keep a consistent snapshot.
    private var e: EtatPodcasts = etat0

    @Synchronized
    internal fun etat(): EtatPodcasts = e

    // Episode keys changed during the current `observerEtDire` pass; a fresh set is created at the
    // start of each pass.
    private var modifies = HashSet<String>()
    // Changed episode keys accumulated across passes until `arret` turns them into stop points;
    // `envoye` removes each key it sends.
    private var derniers = HashSet<String>()

    /** Dernier suivi, nom et flux observes par emission locale : une emission inchangee n'est
     * pas observee de nouveau. */
    private val observes = mutableMapOf<String, Triple<SuiviEmission, String?, String?>>()

    /** Episodes sans titre ou date introuvables dans le depot : on ne les y recherche plus. */
    private val sansMeta = mutableSetOf<String>()

    /** Ecrit l'etat, au plus une fois par [ECRITURE_MIN_MS] sauf si [force] ; sinon le
     * changement reste marque comme a ecrire. */
    private fun ecrireEtat(force: Boolean = false) {
        val t = horloge()
        // Marking dirty before the throttle check keeps a skipped write pending. Example:
        // `ecritLe`=100000 and `t`=120000 give 20000 < 30000, so the method returns with `sale`
        // true, and `enregistrer` writes later.
        sale = true
        if (!force && t - ecritLe < ECRITURE_MIN_MS) return
        ecritLe = t
        sale = false
        // Serialization or write failures are swallowed, and `sale` is already cleared at this
        // point.
        runCatching { ecrire(e.ecrire()) }
    }

    /** Ecrit l'etat s'il reste un changement non ecrit. */
    @Synchronized fun enregistrer() {
        if (sale) ecrireEtat(force = true)
    }

    // Sync is active only when consent is explicitly true, the server is active, any
    // too-old-server pause has expired and the `possible` hook agrees.
    @Synchronized
    override fun autorise(): Boolean = e.consentement == true && e.serveurActif &&
        horloge() >= e.refuseJusqua && possible()

    /** Le consentement n'a pas encore ete demande. */
    @Synchronized
    fun aDemander(): Boolean = possible() && e.consentement == null

    fun regler(oui: Boolean) {
        // The state change is made under the lock, while `signaler` runs after the lock is
        // released.
        synchronized(this) {
            // Nouvel accord : tout est a renvoyer et a relire.
            if (oui && e.consentement != true) {
                e = e.copy(
                    accord = true, serveurActif = true,
                    connus = emptyMap(), envoyes = emptyMap(), arrets = emptySet(),
                    relireTout = true
                )
            }
            e = e.copy(consentement = oui)
            ecrireEtat(force = true)
        }
        signaler()
    }

    @Synchronized
    fun effacerTout() {
        // Replaces the state with a fresh one where consent is false, so nothing is sent until the
        // user agrees again.
        e = EtatPodcasts(consentement = false)
        observes.clear(); modifies.clear(); derniers.clear()
        ecrireEtat(force = true)
    }

    // `accord` is set by a new consent and stays true until `accordEnvoye` clears it, so the
    // consent notice is pending exactly once per agreement.
    @Synchronized
    override fun accordAEnvoyer(): Boolean = e.accord && e.consentement == true && possible()

    @Synchronized
    override fun accordEnvoye() {
        e = e.copy(accord = false)
        ecrireEtat(force = true)
    }

    /** Horloge locale recalee sur celle du serveur. */
    private fun maintenantMs(): Long = horloge() + e.decalageMs

    @Synchronized
    fun monAppareil(): String =
        ObservationPodcasts.nomAppareilSur(appareil())

    /** Un ecart de plus d'un jour avec le serveur est ignore. */
    @Synchronized
    override fun recalerHorloge(serveurMs: Long?, localMs: Long) {
        // Example: server 1000500 and local 1000000 give an offset of 500. A gap over 86400000 ms
        // is dropped and the previous offset stays. The new offset is not persisted until the next
        // write.
        if (serveurMs == null || abs(serveurMs - localMs) > 86_400_000L) return
        e = e.copy(decalageMs = serveurMs - localMs)
    }

    /** Un serveur qui devient actif recoit tout de nouveau. */
    @Synchronized
    override fun serveur(actif: Boolean?) {
        // A null flag means the server did not say, and the state is left untouched.
        if (actif == null) return
        // Only a false-to-true transition with consent resets the known hashes; a server that was
        // already active keeps them.
        if (actif && !e.serveurActif && e.consentement == true) e = toutRenvoyerEtat(e)
        e = e.copy(serveurActif = actif, serveurConnu = true)
    }

    /** Serveur trop ancien : pause de [PAUSE_ANCIEN_SERVEUR_MS]. */
    @Synchronized
    override fun siteTropAncien() {
        // `autorise` returns false until `refuseJusqua`, that is, for 24 hours from now.
        e = e.copy(refuseJusqua = horloge() + PAUSE_ANCIEN_SERVEUR_MS)
        ecrireEtat(force = true)
    }

    private fun toutRenvoyerEtat(x: EtatPodcasts): EtatPodcasts = x
        .copy(
            connus = emptyMap(), envoyes = emptyMap(), arrets = emptySet(),
            relireTout = true
        )

    @Synchronized override fun toutRenvoyer() { e = toutRenvoyerEtat(e) }

    /** Rend la demande de relecture complete et l'efface. */
    @Synchronized
    override fun relireTout(): Boolean {
        // A one-shot flag: the first call after a reset returns true and clears it, and later
        // calls return false.
        if (!e.relireTout) return false
        e = e.copy(relireTout = false)
        return true
    }

    @Synchronized
    override fun observer() {
        // Same work as `observerEtDire`, with its result discarded.
        observerEtDire()
    }

    @Synchronized
    fun observerEtDire(): Boolean {
        // Returns true when, after observation, at least one element would be sent.
        if (!autorise()) return false
        val t = maintenantMs()
        modifies = HashSet<String>()

        // Une emission qui n'est plus suivie localement tombe, avec ses episodes.
        val vivants = depot.suivis()
        // Iterates a copy of the mapping because `e` is replaced inside the loop.
        for ((ref, id) in e.idParRef.toMap()) {
            // `!= false` skips both a ref with no entry (null) and one already marked deleted.
            if (e.suivies[ref]?.supprime != false) continue       // inconnue ou deja tombee
            if (vivants.any { it.id == id }) continue             // toujours suivie
            e = e.copy(suivies = e.suivies + (ref to ObservationPodcasts.tombe(t)))
            oublierEpisodes(ref)
            observes.remove(id)
        }

        for (s0 in vivants) {
            val em = depot.emission(s0.id) ?: continue
            if (!ObservationPodcasts.emissionSynchronisable(em.flux, ObservationPodcasts.idCatalogue(em))) continue
            val deja = observes[s0.id]
            // The follow object is compared by identity: the store handing back the same instance
            // with the same name and feed means nothing changed since the last pass.
            if (deja != null && deja.first === s0 && deja.second == em.nom && deja.third == em.flux) continue
            observerSuivi(s0, em, t)
            // Le suivi a pu etre modifie pendant l'observation : on retient sa version courante.
            val suivie = depot.suivis().firstOrNull { it.id == s0.id } ?: s0
            observes[s0.id] = Triple(suivie, em.nom, em.flux)
        }
        // Queue, episode cap and pending sets are handled only after all shows are observed, so
        // the cap sees every new episode.
        observerFile(t)
        limiter()
        derniers = HashSet(derniers + modifies)
        ecrireEtat(false)
        return preparerEnvois().isNotEmpty()
    }

    /** Retire de [EtatPodcasts.episodes] (et idsEpisode) tous les episodes d'une emission. */
    private fun oublierEpisodes(ref: String) {
        // Both arguments are evaluated before `e` is reassigned. The id filter therefore looks up
        // the previous episode map and drops ids of episodes that belonged to `ref`, while keeping
        // ids with no episode entry.
        e = e.copy(
            episodes = e.episodes.filterValues { it.emission != ref },
            idsEpisode = e.idsEpisode.filterKeys { cle ->
                e.episodes[cle]?.emission != ref
            }
        )
    }

    private fun observerSuivi(s0: SuiviEmission, em: Emission, t: Long) {
        // The server-side reference of a show is a key derived from its feed URL, not the local
        // id.
        val ref = ReglesPodcasts.cleFlux(em.flux)
        var s = s0
        // Nouvelle association reference -> emission locale : les episodes deja connus sont
        // rejoues sur le suivi local.
        if (e.idParRef[ref] != s.id) {
            e = e.copy(idParRef = e.idParRef + (ref to s.id))
            if (e.episodes.values.any { it.emission == ref }) {
                reappliquer(ref, s.id)
                s = depot.suivis().firstOrNull { it.id == s.id } ?: s
            }
        }
        val decalage = e.decalageMs
        // A new object is stored only when the computed element differs, so an unchanged show
        // keeps its hash and is not re-sent.
        val nouveau = ObservationPodcasts.elementSuivie(s, em, e.suivies[ref], t, decalage)
        if (nouveau != e.suivies[ref]) e = e.copy(suivies = e.suivies + (ref to nouveau))

        val episodesLocaux = ObservationPodcasts.vueLocale(s)
        val monAppareil = monAppareil()
        val derniereEcoute = depot.derniereEcoute()?.takeIf { it.emission == s.id }
        // `depuis` is multiplied by 1000 and shifted by the server offset, the same conversion
        // used for the last listen below.
        val positionObservation = s.depuis * 1000L + decalage
        // The first flag is set from 590 listened entries, the second from 95 position entries.
        val fenetreSaturee = Pair(s.ecoutes.size >= 590, s.positionsParCle.size >= 95)

        // Local episodes come first, then episodes known only from the state for this ref; the set
        // drops duplicates.
        val references = LinkedHashSet(episodesLocaux.keys)
        e.episodes.values.filter { it.emission == ref }.forEach { references.add(it.episode) }

        var episodes = e.episodes
        var idsEpisode = e.idsEpisode
        // The store's episode list is loaded at most once per call, and only when an episode lacks
        // metadata.
        var episodesParUrl: Map<String, Episode>? = null

        for (episode in references) {
            val cle = ReglesPodcasts.cleElementEpisode(ref, episode)
            // Once the matching local list has reached its threshold, a known episode absent from
            // it keeps its stored state instead of being observed as gone.
            val avant = episodes[cle]
            // Historique local plein : un episode qui n'y figure plus n'est pas observe de nouveau.
            if (avant != null && episode !in episodesLocaux &&
                ((fenetreSaturee.first && avant.ecoute) || (fenetreSaturee.second && !avant.ecoute))
            ) continue
            // The last listen counts for this episode only if it matches by local id or by episode
            // key; otherwise the follow's own time is used.
            val ecouteLe = derniereEcoute?.let {
                if (it.episode == episodesLocaux[episode]?.idLocal || it.episode == episode) {
                    it.le * 1000L + decalage
                } else null
            } ?: positionObservation
            val locaux = ObservationPodcasts.episodeObserve(ref, episode, episodesLocaux[episode],
                avant, monAppareil, t, positionObservation, ecouteLe)

            // Titre ou date manquants : repris des episodes du depot, lus une seule fois.
            val note =
                if (locaux == null || sansMeta.contains(cle)) locaux
                else if (locaux.titre.isNullOrEmpty() || locaux.date == null) {
                    val parUrl = episodesParUrl ?: depot.episodes(s.id).associateBy { CleEpisode.url(it) }
                        .also { episodesParUrl = it }
                    val frais = parUrl[episode]
                    if (frais == null) {
                        sansMeta.add(cle)
                        locaux
                    } else locaux.copy(
                        titre = locaux.titre?.takeIf { it.isNotEmpty() }
                            ?: frais.titre.take(200).takeIf { it.isNotEmpty() },
                        date = locaux.date ?: frais.date
                    )
                } else locaux

            if (note != null && note != avant) {
                // A fresh `LinkedHashMap` per change keeps insertion order: a new key goes to the
                // end, and an existing key keeps its place.
                val anneau = LinkedHashMap(episodes).apply { put(cle, note) }
                episodes = anneau
                modifies.add(cle)
            }
            // The local id mapping is refreshed even when the episode state is unchanged.
            episodesLocaux[episode]?.idLocal?.let {
                idsEpisode = idsEpisode + (cle to it)
            }
        }
        e = e.copy(episodes = episodes, idsEpisode = idsEpisode)
    }

    /** Reference d'une emission locale, tiree de son flux ; nulle sans flux. */
    fun refDe(idLocal: String): String? {
        val em = depot.emission(idLocal)
        return em?.flux?.let { ReglesPodcasts.cleFlux(it) }
    }

    private fun observerFile(t: Long) {
        // Queue entries are resolved to refs through `refDe` and compared with only the shows that
        // are not deleted. A null result means no change, and the stored queue is kept.
        val faiseur = ObservationPodcasts.entreesFile(depot.file(), ::refDe)
        val reference = e.suivies.filterValues { !it.supprime }.keys
        val nouveau = ObservationPodcasts.elementFile(faiseur, e.file, t, reference) ?: return
        e = e.copy(file = nouveau)
    }

    @Synchronized
    fun arret(): Boolean {
        if (!autorise()) return false
        observerEtDire()
        val k = derniers.filter(::pasEncoreEnvoye)
        if (k.isEmpty()) return false
        e = e.copy(arrets = e.arrets + k)
        derniers = HashSet()
        // Persisted immediately, so stop points survive a restart.
        ecrireEtat(force = true)
        return true
    }

    // An episode missing from the state is treated as already sent. Otherwise it is unsent when
    // the server has no hash for it or the hash of its current element differs.
    private fun pasEncoreEnvoye(ek: String): Boolean {
        val episode = e.episodes[ek] ?: return false
        val connu = e.connus["episode|$ek"]
        return connu == null ||
            connu.h != hash(ElementPodcast(episode.maj, false, episode.json()))
    }

    /** Ne garde que les [EPISODES_MAX] episodes les plus recemment mis a jour. */
    private fun limiter() {
        // Sorted ascending by `maj` and the tail kept. Example: 3002 episodes drop the two least
        // recently updated, together with their local id mappings.
        if (e.episodes.size <= EPISODES_MAX) return
        val keep = e.episodes.entries.sortedBy { it.value.maj }.takeLast(EPISODES_MAX)
            .associate { it.key to it.value }
        e = e.copy(episodes = keep, idsEpisode = e.idsEpisode.filterKeys(keep::containsKey))
    }

    // --- Envoi -----------------------------------------------------------------------------

    private fun hash(x: ElementPodcast): String =
        MessageDigest.getInstance("SHA-1")
            .digest(Synchro.canon(x.json()).toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun elements(): Sequence<Triple<String, String, ElementPodcast>> = sequence {
        // Shows are yielded even when marked deleted, so their deletion is sent.
        e.suivies.forEach { (k, x) -> yield(Triple("emission_suivie", k, x)) }
        e.episodes.forEach { (k, x) ->
            val parent = e.suivies[x.emission]
            // Episodes of an unknown or deleted show are not sent, and an episode is always sent
            // as not deleted.
            if (parent != null && !parent.supprime) {
                yield(Triple("episode", k, ElementPodcast(x.maj, false, x.json())))
            }
        }
        e.file?.let { yield(Triple("file_podcasts", "file", it)) }
    }

    private fun versElement(type: String, cle: String, x: ElementPodcast): ElementSynchro =
        ElementSynchro(type, cle, x.maj, x.supprime, if (x.supprime) JsonObject(emptyMap()) else x.donnees)

    @Synchronized
    override fun preparerEnvois(): List<ElementSynchro> {
        // Returns an empty list without consent, an active server or an expired pause.
        if (!autorise()) return emptyList<ElementSynchro>()
        val t = maintenantMs()

        return buildList {
            for ((type, cle, x) in elements()) {
                // The same "type|key" form is used for `connus` and `envoyes`, and by
                // `pasEncoreEnvoye`.
                val isc = "$type|$cle"
                val connu = e.connus[isc]
                // An unchanged hash means the server already has this exact version.
                if (connu != null && connu.h == hash(x)) continue
                // Episode dont seul l'etat d'ecoute connu est inchange : la position n'est
                // renvoyee que lorsque les regles le demandent.
                if (type == "episode" && connu != null && connu.ecoute != null &&
                    connu.ecoute == ((x.donnees["ecoute"] as? JsonPrimitive)?.content == "true") &&
                    connu.ecouteMaj == (x.donnees["ecoute_maj"] as? JsonPrimitive)?.content?.toLongOrNull() &&
                    !ReglesPodcasts.positionAEnvoyer(e.envoyes[isc], t, cle in e.arrets)
                ) continue
                add(versElement(type, cle, x))
            }
        }
    }

    // Stores the hash plus the listened flag and time as received. `ecoute` is null when absent,
    // and `ecouteMaj` is null when absent or not a number string.
    private fun connu(x: ElementSynchro): ConnuPodcast =
        ConnuPodcast(
            h = hash(ElementPodcast(x.maj, x.supprime, x.donnees)),
            ecoute = (x.donnees["ecoute"] as? JsonPrimitive)?.content?.let { it == "true" },
            ecouteMaj = (x.donnees["ecoute_maj"] as? JsonPrimitive)?.content?.toLongOrNull()
        )

    @Synchronized
    override fun envoye(lot: List<ElementSynchro>) {
        // Send times use server-corrected time.
        val t = maintenantMs()
        var connus = e.connus; var envoyes = e.envoyes; var arrets = e.arrets
        for (x in lot) {
            // Elements of other types are left for their own handlers.
            if (x.type !in ReglesPodcasts.TYPES) continue
            connus = connus + (x.id to connu(x))
            envoyes = envoyes + (x.id to t)
            // A sent episode is no longer a stop point and no longer pending for `arret`.
            arrets = arrets - x.cle
            derniers.remove(x.cle)
        }
        e = e.copy(connus = connus, envoyes = envoyes, arrets = arrets)
        ecrireEtat(force = true)
    }

    /** Element refuse par le serveur : sa version est retenue pour ne pas la renvoyer. */
    @Synchronized
    override fun refuse(x: ElementSynchro) {
        // Not persisted here; it reaches disk with the next write.
        e = e.copy(connus = e.connus + (x.id to connu(x)))
    }

    // --- Reception --------------------------------------------------------------------------

    @Synchronized
    override fun recevoir(changements: List<ElementSynchro>) {
        // Without authorization the whole batch is dropped, including its hashes.
        if (!autorise()) return

        for (x in changements) {
            if (x.type !in ReglesPodcasts.TYPES) continue
            // Un element en erreur ne bloque pas les autres.
            runCatching { recevoirUn(x) }.onFailure(surErreur)
        }
        // Throttled, and any failure is swallowed so the state is still written.
        runCatching { rapprocher() }
        ecrireEtat(force = true)
    }

    private fun recevoirUn(x: ElementSynchro) {
        val elementPodcast = ElementPodcast(x.maj, x.supprime, x.donnees)
        // The received hash is recorded before merging, so an unchanged local copy of the same
        // version is not echoed back.
        e = e.copy(connus = e.connus + (x.id to connu(x)))
        when (x.type) {
            "emission_suivie" -> recevoirSuivie(x.cle, elementPodcast)
            "episode" -> recevoirEpisode(x.cle, elementPodcast)
            else -> recevoirFile(elementPodcast)
        }
    }

    private fun recevoirSuivie(ref: String, entrant: ElementPodcast) {
        val ancien = e.suivies[ref]
        // An unchanged merge means the local copy already wins or is equal, and nothing is
        // applied.
        val avance = ReglesPodcasts.fusionnerElement("emission_suivie", ancien, entrant)
        if (avance == ancien) return
        e = e.copy(suivies = e.suivies + (ref to avance))
        // Emission locale deja associee, si elle est toujours suivie.
        val idPropose = e.idParRef[ref]
        // A stale mapping whose local follow is gone is ignored here.
        val id = idPropose?.takeIf { depot.suivis().any { s -> s.id == it } }
        // Deletion drops the show's episodes and removes the local follow, if one is still
        // present.
        if (avance.supprime) {
            oublierEpisodes(ref)
            id?.let {
                depot.retirerSuivi(it)
                observes.remove(it)
            }
            return
        }
        val donnees = avance.donnees
        // Settings are applied with a time in seconds, unlike the millisecond state.
        val t = horloge() / 1000

        if (id != null) {
            depot.modifierSuivi(id) { ApplicationPodcasts.avecReglages(it, donnees, t) }
            return
        }
        // Emission deja suivie localement, retrouvee par son flux.
        val trouve = depot.emissionPourFlux(ref, donnees.texteOuNull("id"))
        // A match counts only if that local emission is still followed; its mapping is then
        // recorded and its settings applied.
        trouve?.let { s -> depot.suivis().firstOrNull { it.id == s.id }?.let { reprise ->
            e = e.copy(idParRef = e.idParRef + (ref to reprise.id))
            depot.modifierSuivi(reprise.id) { ApplicationPodcasts.avecReglages(it, donnees, t) }
            return
        } }
        // Nouveau suivi : seulement pour un flux public.
        val flux = donnees.texteOuNull("flux")?.takeIf(Synchro::urlPublique) ?: return

        // Reuses an emission found but not followed; otherwise a personal emission is added,
        // titled with the title or else the feed. A null result aborts.
        val idPerso = trouve?.id
            ?: run {
                val titre = donnees.texteOuNull("titre") ?: flux
                val url = EmissionsPerso.adresseFlux(flux)
                depot.ajouterEmissionPerso(titre, url ?: flux) ?: return
            }
        // The mapping and replay happen only when the store accepts the new follow.
        if (depot.ajouterSuivi(ApplicationPodcasts.suiviDepuisRelais(idPerso, donnees, t))) {
            e = e.copy(idParRef = e.idParRef + (ref to idPerso))
            reappliquer(ref, idPerso)
        }
    }

    private fun JsonObject.texteOuNull(c: String): String? =
        (this[c] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Rejoue sur le suivi local les episodes connus d'une emission, en une seule modification. */
    private fun reappliquer(ref: String, id: String) {
        val apres = e.episodes.filterValues { it.emission == ref }
        if (apres.isEmpty()) return
        // All of the show's episodes are folded into one follow update, each with its local id if
        // known.
        depot.modifierSuivi(id) { suivi ->
            apres.entries.fold(suivi) { s, (ek, avant) ->
                ApplicationPodcasts.avecEtatEpisode(s, avant, e.idsEpisode[ek])
            }
        }
    }

    private fun recevoirEpisode(ek: String, entrant: ElementPodcast) {
        // Episode deletions are ignored, and data that does not parse is dropped.
        if (entrant.supprime) return
        val apres = EpisodeRegistre.depuis(entrant.donnees) ?: return
        // Data that does not rebuild the same key is ignored.
        if (ReglesPodcasts.cleElementEpisode(apres.emission, apres.episode) != ek) return
        val avant = e.episodes[ek]
        val localId = e.idParRef[apres.emission]?.takeIf { id -> depot.suivis().any { it.id == id } }
        // Rules apply only when the show exists on both sides: known, not deleted and bound to a
        // followed local id.
        val emission = e.suivies[apres.emission]?.takeIf { s -> !s.supprime && localId != null }

        // Emission suivie localement : les regles decident d'ignorer, de demander ou d'appliquer.
        if (emission != null && localId != null) {
            val decision = ReglesPodcasts.decisionReception(avant, apres, avant?.dureeMs)
            // The first value is the action, and the second is the episode to apply.
            when (decision.first) {
                ReglesPodcasts.Action.IGNORER -> {}
                ReglesPodcasts.Action.DEMANDER -> {
                    poserQuestion(ek, avant!!, apres)
                }
                ReglesPodcasts.Action.APPLIQUER -> {
                    appliquerEpisode(ek, decision.second, localId)
                }
            }
            return
        }

        // Sinon l'episode est seulement retenu, sauf si son emission est tombee.
        val sonEmission = e.suivies[apres.emission]
        // An episode of an unknown show is kept for later replay, merged with any previous copy;
        // one of a deleted show is dropped.
        if (sonEmission == null || !sonEmission.supprime) {
            val frais = avant?.let { ReglesPodcasts.fusionnerEpisode(it, apres) } ?: apres
            e = e.copy(episodes = e.episodes + (ek to frais))
        }
    }

    /** Applique un episode recu au suivi local ; un episode ecoute quitte la file. */
    private fun appliquerEpisode(ek: String, apres: EpisodeRegistre, localId: String) {
        // Stores the applied episode, then replays it onto the local follow using its local id, if
        // known.
        e = e.copy(episodes = e.episodes + (ek to apres))
        depot.modifierSuivi(localId) {
            ApplicationPodcasts.avecEtatEpisode(it, apres, e.idsEpisode[ek])
        }
        if (ReglesPodcasts.etatEffectif(apres) == ReglesPodcasts.Etat.ECOUTE) {
            val file = depot.file()
            // Entries are removed when both the local show id and the episode key match, and the
            // queue is replaced only if something was removed.
            val restante = file.filterNot { it.emission == localId && it.cle == apres.episode }
            if (restante.size != file.size) depot.remplacerFile(restante)
        }
    }

    private fun recevoirFile(entrant: ElementPodcast) {
        // An unchanged merge leaves the local queue untouched.
        val avance = ReglesPodcasts.fusionnerElement("file_podcasts", e.file, entrant)
        if (avance == e.file) return
        e = e.copy(file = avance)
        val idParRef = e.idParRef
        val suivis = depot.suivis()
        // The local queue is rebuilt from the received entries and the current queue. Refs resolve
        // only to still-followed ids, and the last argument is a predicate true when
        // `entreeRelayable` returns null.
        depot.remplacerFile(
            ApplicationPodcasts.fileDepuisRelais(
                ApplicationPodcasts.entreesDe(avance),
                depot.file(),
                { r -> idParRef[r]?.takeIf { id -> suivis.any { it.id == id } } },
                depot::emission,
                { ObservationPodcasts.entreeRelayable(it, ::refDe) == null }
            )
        )
    }

    /** Associe les episodes connus devenus introuvables aux nouveaux episodes du depot, au plus
     * une fois par [RAPPROCHER_MIN_MS] sauf si [force]. */
    @Synchronized
    fun rapprocher(force: Boolean = false): Boolean {
        // Also runs inside `recevoir` without force, so a received batch triggers at most one pass
        // per ten minutes.
        if (!autorise() || (!force && horloge() - rapprocheLe < RAPPROCHER_MIN_MS)) return false
        rapprocheLe = horloge()
        val suivis = depot.suivis()
        var rapproche = false
        for ((ref, id) in e.idParRef) {
            val suivi = suivis.firstOrNull { it.id == id } ?: continue
            val registres = e.episodes.values.filter { it.emission == ref }
            if (registres.isEmpty()) continue
            val connues = registres.map { it.episode }.toSet()
            // Store episodes are keyed by URL. New ones are those neither known nor already alias
            // keys, and orphans are known episodes absent from the store that are not already
            // alias targets.
            val parUrl = depot.episodes(id).associateBy { CleEpisode.url(it) }
            val nouveaux = parUrl
                .filter { (url, _) -> url !in connues && !suivi.alias.containsKey(url) }
                .map { (url, episode) -> ReglesPodcasts.Candidat(url, episode.date, episode.titre) }
            val orphelins = registres
                .filter { !parUrl.containsKey(it.episode) && !suivi.alias.values.contains(it.episode) }
                .map { ReglesPodcasts.Candidat(it.episode, it.date, it.titre) }
            val rapprochements: Map<String, String> =
                if (nouveaux.isNotEmpty() && orphelins.isNotEmpty()) ReglesPodcasts.rapprocher(nouveaux, orphelins)
                else emptyMap()
            // Found aliases are added to the follow and the show's stored episode states are
            // replayed through them. The result is true if any show gained aliases.
            if (rapprochements.isNotEmpty()) {
                depot.modifierSuivi(id) { it.copy(alias = it.alias + rapprochements) }
                reappliquer(ref, id)
                rapproche = true
            }
        }
        return rapproche
    }

    /** Conflit de position : une question est gardee (au plus vingt) pour l'utilisateur. */
    private fun poserQuestion(ek: String, avant: EpisodeRegistre, apres: EpisodeRegistre) {
        val question = QuestionRecul(
            ek,
            apres.emission,
            apres.episode,
            apres.titre ?: avant.titre.orEmpty(),
            avant.posMs ?: 0L,
            apres.posMs ?: 0L,
            apres.appareil ?: "un autre appareil",
            apres
        )
        // A repeated question for the same key replaces the old one. Example: 20 questions plus
        // one for a new key keep the 19 newest and append it, so the count stays 20.
        e = e.copy(
            questions = (e.questions.filterNot { it.cle == ek }.takeLast(19)) + question
        )
    }

    @Synchronized
    fun questions(): List<QuestionRecul> = e.questions

    /**
     * Repond a une question : [prendre] applique la position recue, sinon la position locale
     * est reestampillee pour l'emporter et etre renvoyee.
     */
    fun repondre(cle: String, prendre: Boolean): Boolean {
        synchronized(this) {
            // The question is removed before the episode is looked up.
            val question = e.questions.firstOrNull { it.cle == cle } ?: return false
            e = e.copy(questions = e.questions.filterNot { it.cle == cle })
            val localId = e.idParRef[question.emission]
            val apres = e.episodes[cle] ?: return false
            // Taking the received position merges it into the stored episode and applies it, but
            // only if the show has a local mapping.
            if (prendre) {
                if (localId != null) {
                    appliquerEpisode(cle, ReglesPodcasts.fusionnerEpisode(apres, question.recu), localId)
                }
            } else {
                // Keeping the local position restamps it later than the received one. Example:
                // received `posMaj` 5000 and now 4000 give 5001. It also becomes a stop point and
                // a changed key, so it is sent back.
                val garde = apres.copy(
                    posMaj = maxOf(maintenantMs(), question.recu.posMaj + 1),
                    appareil = monAppareil()
                )
                e = e.copy(
                    episodes = e.episodes + (cle to garde),
                    arrets = e.arrets + cle
                )
                modifies.add(cle)
            }
            ecrireEtat(force = true)
        }
        signaler()
        return true
    }

    /** Episode ecoute plus recemment sur un autre appareil, a proposer en reprise. */
    @Synchronized
    fun repriseAilleurs(): RepriseAilleurs? {
        if (!autorise()) return null
        val moi = monAppareil()
        // No local listen counts as 0, so any remote candidate is newer.
        val moiMs = (depot.derniereEcoute()?.le ?: 0L) * 1000L + e.decalageMs
        val candidats = e.episodes.values.filter {
            ReglesPodcasts.repriseSur(it, moi) != null && it.posMaj > moiMs
        }
        // The candidate is the one with the latest position time; it is dropped if its show is
        // unmapped or the episode is missing from the store.
        val ep = candidats.maxByOrNull { it.posMaj } ?: return null
        val emissionId = e.idParRef[ep.emission] ?: return null
        val episode = depot.episodes(emissionId).firstOrNull { CleEpisode.url(it) == ep.episode } ?: return null
        return RepriseAilleurs(emissionId, episode, ep.appareil ?: "", ep.posMs ?: 0L, ep.posMaj)
    }

    /**
     * Position recalee sur la duree locale d'un episode en cours sur un autre appareil, une
     * seule fois par mise a jour de position, et seulement si la lecture est a moins de deux
     * secondes de la position recue.
     */
    @Synchronized
    fun recalage(cle: String, dureeLocaleMs: Long, positionMs: Long): Long? {
        if (!autorise() || dureeLocaleMs <= 0) return null
        val episode = e.episodes.values.firstOrNull { it.episode == cle } ?: return null
        val autrui = episode.posMs ?: return null
        // A key plus position time marks one remote update, so each one is recalibrated at most
        // once.
        val marque = cle + "@" + episode.posMaj
        if (ReglesPodcasts.etatEffectif(episode) != ReglesPodcasts.Etat.EN_COURS) return null
        if (episode.appareil == monAppareil() || marque in e.recales) return null
        // The mark is recorded before the distance check, so a later call for the same update
        // returns null even when close. Only the last 200 marks in iteration order are kept.
        e = e.copy(recales = (e.recales + marque).toList().takeLast(200).toSet())
        // Example: remote 60000 and local 61000 are 1000 apart, so it continues; local 63500 is
        // 3500 apart and returns null.
        if (abs(positionMs - autrui) > 2000L) return null
        val (reel, tronque) = ReglesPodcasts.recaler(autrui, episode.dureeMs, dureeLocaleMs)
        // A value is returned only when `recaler` reports truncation and the result differs from
        // the current position.
        return reel.takeIf { tronque && it != positionMs }
    }

    fun alOuverture() {
        synchronized(this) {
            // The `return` inside the lock also skips `signaler`, so the signal fires at most once
            // per two minutes, and only when authorized. The new time is not persisted here.
            if (!autorise() || horloge() - e.ouverture < OUVERTURE_MIN_MS) return
            e = e.copy(ouverture = horloge())
        }
        signaler()
    }

    // --- Etat public -------------------------------------------------------------------------

    @Synchronized
    fun etatPublic(): EtatPublicPodcasts {
        val engages = e.consentement
        val activee = possible()
        val serveurActif = e.serveurActif
        val enPause = horloge() < e.refuseJusqua
        val aDemander = possible() && e.consentement == null
        val enAttente = e.consentement == null && e.serveurActif && e.serveurConnu
        val ombres = e.suivies.values.count { !it.supprime }
        val echos = e.episodes.size
        val servilesAttente = e.questions.size
        // Emissions suivies qui ne peuvent pas etre synchronisees.
        val serviles = depot.suivis().mapNotNull { s ->
            val em = depot.emission(s.id) ?: return@mapNotNull null
            em.takeIf { !ObservationPodcasts.emissionSynchronisable(it.flux, ObservationPodcasts.idCatalogue(it)) }?.nom
        }.take(10)
        return EtatPublicPodcasts(engages, activee, serveurActif, enPause, aDemander, enAttente,
            ombres, echos, servilesAttente, serviles)
    }

    companion object {
        /**
         * Minimum gap between throttled state writes.
         */
        const val ECRITURE_MIN_MS = 30_000L
        /**
         * Minimum gap between `alOuverture` signals.
         */
        const val OUVERTURE_MIN_MS = 2 * 60_000L
        /**
         * Minimum gap between unforced `rapprocher` runs.
         */
        const val RAPPROCHER_MIN_MS = 10 * 60_000L
        /**
         * Pause after the server is reported too old.
         */
        const val PAUSE_ANCIEN_SERVEUR_MS = 24 * 60 * 60 * 1000L
        /**
         * Cap applied by `limiter`.
         */
        const val EPISODES_MAX = 3000
    }
}
