package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.reel
import fr.talraria.aceradios.coeur.texte
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Reprise d'un fichier d'écoutes de podcasts dans les suivis d'émissions : chaque abonnement devient
 * une émission suivie, ses épisodes écoutés des écoutes et ses épisodes commencés des marque-pages
 * par clé.
 *
 * **Format canonique `ace-podcasts-1`** :
 *
 *     {"format": "ace-podcasts-1",
 *      "suivis": [{"flux": "<adresse exacte>", "titre": "...", "priorite": 0}],
 *      "vitesses": {"<adresse exacte>": 1.5},
 *      "episodes": [{"flux": "<adresse exacte>", "guid": "...", "audio": "<url>",
 *                    "ecoute_le": "<ISO>", "position_s": 2100, "duree_s": 2400, "maj_le": "<ISO>"}]}
 *
 * Un épisode est considéré « écouté » si `ecoute_le` est posé, s'il n'a pas de position, ou si
 * `position_s >= duree_s - 30` ; un épisode commencé au milieu est un marque-page partiel.
 */
object ReprisePodcasts {

    const val FORMAT = "ace-podcasts-1"

    /** Nombre maximal d'émissions reprises d'un même fichier. */
    const val MAX_EMISSIONS = 500

    /** Écart (en secondes) avant la fin sous lequel un épisode est considéré fini. */
    private const val FIN_S = 30L

    /** Lecture du format canonique ; une entrée invalide est IGNORÉE (pas d'échec global). */
    fun lire(texte: String): FichierPodcasts? {
        val racine = analyser(texte).objet() ?: return null
        // Any other format is refused as a whole, with no partial read.
        if (racine.texte("format") != FORMAT) return null
        val suivis = racine["suivis"].liste().orEmpty().mapNotNull { element ->
            val o = element.objet() ?: return@mapNotNull null
            val flux = EmissionsPerso.adresseFlux(o.texte("flux")) ?: return@mapNotNull null
            SuiviPodcasts(flux, o.texte("titre")?.trim().orEmpty(), o.reel("priorite")?.toInt() ?: 0)
        }
        val vitesses = racine["vitesses"].objet().orEmpty().mapNotNull { (cle, valeur) ->
            val flux = EmissionsPerso.adresseFlux(cle) ?: return@mapNotNull null
            val v = (valeur as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
            flux to v
        }.toMap()
        val episodes = racine["episodes"].liste().orEmpty().mapNotNull { element ->
            val o = element.objet() ?: return@mapNotNull null
            val flux = EmissionsPerso.adresseFlux(o.texte("flux"))
            val guid = o.texte("guid")?.takeIf { it.isNotBlank() }
            val audio = o.texte("audio")?.takeIf { it.isNotBlank() }
            // rien d'identifiable ou aucune adresse audio → entrée inutile, ignorée
            if (flux == null && audio == null) return@mapNotNull null
            // An entry must be keyable by guid or audio. An entry with audio but no flux is kept
            // and later becomes an orphan.
            if (guid == null && audio == null) return@mapNotNull null
            EpisodePodcasts(
                flux, guid, audio,
                instant(o.texte("ecoute_le")),
                o.reel("position_s")?.toLong()?.coerceAtLeast(0),
                o.reel("duree_s")?.toLong()?.coerceAtLeast(0) ?: 0,
                instant(o.texte("maj_le")),
            )
        }
        return FichierPodcasts(suivis, vitesses, episodes)
    }

    internal fun instant(t: String?): Long? {
        if (t.isNullOrBlank()) return null
        // A malformed or zone-less date gives null, the same as an absent one.
        return runCatching { OffsetDateTime.parse(t).toEpochSecond() }.getOrNull()
    }

    /** Écouté = écoute déclarée, pas de position, ou position à la fin. Un épisode commencé est un
     *  marque-page. */
    internal fun fini(e: EpisodePodcasts): Boolean = when {
        e.ecouteLe != null -> true
        e.positionS == null -> true
        else -> e.dureeS > 0 && e.positionS > 0 && e.positionS >= e.dureeS - FIN_S
    }

    /**
     * A bookmark needs at least 5 s and must not be finished. Seconds become milliseconds here, so
     * 2100 s gives 2100000 ms, and 4 s is dropped.
     */
    private fun commence(e: EpisodePodcasts): Boolean = !fini(e) && (e.positionS ?: 0) * 1000 >= 5000L

    private fun cleDe(e: EpisodePodcasts): String? = e.audio?.let { "u:" + RemplacementCatalogue.cle(it) }

    /**
     * Calcule le plan de reprise pour [f], sans rien appliquer : une émission par abonnement distinct
     * (au plus [MAX_EMISSIONS]), l'épisode en cours le plus récent, le bilan et les orphelins
     * (épisodes sans flux).
     */
    fun planifier(f: FichierPodcasts): PlanReprise {
        val parFlux = f.episodes.filter { it.flux != null }.groupBy { RemplacementCatalogue.cle(it.flux!!) }
        val vitesses = f.vitesses.mapKeys { RemplacementCatalogue.cle(it.key) }
        val flux = HashSet<String>() // clés des abonnements déjà retenus
        // This filter relies on add returning false for a key already seen, so the first
        // subscription in file order wins for each key. The set is filled over the whole list
        // before take.
        val distincts = f.suivis.filter { flux.add(RemplacementCatalogue.cle(it.flux)) }.take(MAX_EMISSIONS)
        val plans = distincts.map { suivi ->
            val cleFlux = RemplacementCatalogue.cle(suivi.flux)
            val episodes = parFlux[cleFlux].orEmpty()
            // épisodes écoutés, du plus ancien au plus récent
            val ecoutes = episodes.filter { fini(it) }.sortedBy { it.ecouteLe ?: it.majLe ?: 0L }
            val positions = episodes.filter { commence(it) }
                .mapNotNull { e -> (cleDe(e) ?: e.guid)?.let { it to (e.positionS ?: 0L) * 1000 } }
                .toMap()
            EmissionReprise(
                flux = suivi.flux,
                titre = suivi.titre,
                // la priorité du fichier n'est pas importée
                prioritaire = false,
                vitesse = vitesses[cleFlux]?.let { VitessesEmission.regler(it) },
                ecoutes = ecoutes.flatMap { listOfNotNull(it.guid, cleDe(it)) }.distinct(),
                positions = positions,
                nbEcoutes = ecoutes.size,
            )
        }
        // reprise en un geste : le plus récent marque-page d'un abonnement suivi
        val enCours = f.episodes
            .filter { commence(it) && it.flux != null && RemplacementCatalogue.cle(it.flux) in flux }
            .maxByOrNull { it.majLe ?: 0 }
            ?.let { e -> (cleDe(e) ?: e.guid)?.let { EpisodeEnCours(e.flux!!, it, (e.positionS ?: 0) * 1000) } }
        val nbEcoutes = plans.sumOf { it.nbEcoutes }
        val nbPositions = plans.sumOf { it.positions.size }
        val orphelins = f.episodes.filter { it.flux == null }.mapNotNull { e ->
            val cle = cleDe(e) ?: return@mapNotNull null
            when {
                // A null position is what rattacher reads as "mark as listened".
                fini(e) -> Orphelin(cle, positionMs = null)
                (e.positionS ?: 0) * 1000 >= 5000L -> Orphelin(cle, (e.positionS ?: 0) * 1000)
                else -> null
            }
        }.distinctBy { it.cle }
        return PlanReprise(
            emissions = plans,
            bilan = BilanReprise(
                emissions = plans.size,
                ecoutes = nbEcoutes,
                positions = nbPositions,
                vitesses = plans.count { it.vitesse != null },
                sansEmission = orphelins.size,
            ),
            enCours = enCours,
            orphelins = orphelins,
        )
    }

    /**
     * Rattache les orphelins aux suivis dont les épisodes (résolus par [episodesDe]) contiennent leur
     * clé. Un orphelin sans position marque l'épisode écouté ; sinon sa position est reprise si
     * l'épisode n'est ni écouté ni dépassé. Renvoie les suivis mis à jour, les orphelins sans émission
     * correspondante, et les nombres d'écoutes et de marque-pages repris.
     */
    fun rattacher(
        orphelins: List<Orphelin>,
        suivis: List<SuiviEmission>,
        episodesDe: (String) -> List<Episode>,
    ): RattachementOrphelins {
        // épisodes de chaque émission, indexés par clé, calculés une seule fois
        val parEmission = suivis.associate { it.id to episodesDe(it.id).associateBy { ep -> CleEpisode.url(ep) } }
        var courant = suivis
        val restants = mutableListOf<Orphelin>()
        var footprints = 0
        var marquePages = 0
        for (o in orphelins) {
            val cibles = courant.filter { parEmission[it.id]?.containsKey(o.cle) == true }
            if (cibles.isEmpty()) {
                restants += o // aucun flux correspondant reconnu (encore)
                continue
            }
            for (cible in cibles) { // une URL peut tomber chez plusieurs émissions
                val ep = parEmission.getValue(cible.id).getValue(o.cle)
                // The position is in milliseconds, as planifier produced it.
                val position = o.positionMs
                val apres = when {
                    cible.estEcoute(ep) -> cible // déjà écouté
                    position == null -> cible.marqueEcoute(ep.id, o.cle)
                    cible.estDepasse(ep) -> cible // épisode déjà dépassé
                    else -> cible.copy(positionsParCle = cible.positionsParCle + (o.cle to position))
                }
                if (apres != cible) {
                    // The updated suivi replaces the old one in courant, so later orphels and
                    // later targets see earlier changes. The comparison with cible uses value
                    // equality of the copy.
                    courant = courant.map { if (it.id == cible.id) apres else it }
                    // Counts are per emission, so one orphan that matches two emissions is counted
                    // twice.
                    if (position == null) footprints++ else marquePages++
                }
            }
        }
        return RattachementOrphelins(courant, restants, footprints, marquePages)
    }

    /** Sérialise les orphelins en tableau JSON (`cle`, et `position_ms` si connue). */
    fun ecrireOrphelins(l: List<Orphelin>): String = buildJsonArray {
        for (o in l) add(buildJsonObject {
            put("cle", o.cle)
            o.positionMs?.let { put("position_ms", it) }
        })
    }.toString()

    /** Relit le reliquat tel qu'écrit par [ecrireOrphelins] ; l'absent (null) est un reliquat vide. */
    fun lireOrphelins(texte: String?): List<Orphelin> {
        if (texte == null) return emptyList()
        val tableau = analyser(texte) as? JsonArray ?: return emptyList()
        return tableau.mapNotNull { el ->
            val o = el.objet() ?: return@mapNotNull null
            val cle = o.texte("cle")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Orphelin(cle, o.texte("position_ms")?.toLongOrNull())
        }
    }

    /**
     * Fusionne le plan [e] dans le suivi existant [s] : écoutes = union (les 600 dernières), positions
     * du plan ajoutées sauf pour les épisodes déjà écoutés, vitesse du plan seulement si le suivi est
     * à 1.0, priorité posée à [maintenant] seulement si demandée et pas encore en place.
     */
    fun fusionner(s: SuiviEmission, e: EmissionReprise, maintenant: Long): SuiviEmission {
        // Existing entries come first and distinct keeps the first occurrence. When the list
        // exceeds 600, the oldest existing entries are the ones dropped.
        val ecoutes = (s.ecoutes + e.ecoutes).distinct().takeLast(600)
        // On the same key, the plan's position overrides the existing one. Only listens already in
        // the suivi block a position, not those added by the plan.
        val positions = s.positionsParCle + e.positions.filterKeys { it !in s.ecoutes }
        val vitesse = if (s.vitesse == 1.0 && e.vitesse != null) e.vitesse else s.vitesse
        // Zero means not prioritised, so a stored time of 0 would be lost. It is raised to at
        // least 1.
        val prioritaireDepuis = if (e.prioritaire && s.prioritaireDepuis == 0L) maintenant.coerceAtLeast(1) else s.prioritaireDepuis
        return s.copy(
            ecoutes = ecoutes,
            vitesse = vitesse,
            prioritaireDepuis = prioritaireDepuis,
            positionsParCle = positions,
        )
    }
}
