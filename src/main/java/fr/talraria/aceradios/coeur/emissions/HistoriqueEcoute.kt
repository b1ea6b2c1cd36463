package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Ecoute
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Historique d'écoute : fusion des écoutes radio et des épisodes d'émission,
 * et leur encodage JSON.
 *
 * Les radios sont regroupées par station à leur écoute la plus récente, les
 * épisodes par le couple (émission, épisode), et le flux est trié par date
 * décroissante. Ce module ne sait pas écrire de fichier.
 */
object HistoriqueEcoute {

    /** Marge avant la fin dans laquelle une partie terminée reste terminée. */
    private const val FIN_MS = 30_000L

    /** Parties conservées — le fichier reste borné. */
    const val MAX_EPISODES = 200

    /** Radios et émissions affichées. */
    const val MAX_AFFICHEES = 150

    fun fusionner(
        radios: List<Ecoute>,
        episodes: List<EpisodeEcoute>,
        filtre: FiltreEcoute = FiltreEcoute.TOUT,
    ): List<EntreeEcoute> {
        // The `if` picks the whole list: the filter empties one side and the other side is
        // grouped.
        val aRadios = if (filtre == FiltreEcoute.EMISSIONS) emptyList() else radios
            .groupBy { it.station }.map { (s, cs) -> EntreeEcoute.Radio(s, cs.maxOf { it.debut }) }
        val aEmissions = if (filtre == FiltreEcoute.RADIOS) emptyList() else episodes
            .groupBy { it.emission to it.episode }
            .map { (_, ps) -> EntreeEcoute.Episode(ps.maxBy { it.le }) }
        // Both kinds are sorted together before the cap, so older radios and episodes alike fall
        // past `MAX_AFFICHEES`.
        return (aRadios + aEmissions).sortedByDescending { it.le }.take(MAX_AFFICHEES)
    }

    /**
     * Prend une écoute et rend la liste mise à jour.
     *
     * Un épisode n'a qu'une entrée : rejouer remonte la partie plutôt que de
     * poser un doublon. [titre], [nomEmission], [image] et [dureeMs] ne sont
     * jamais effacés par du vide.
     *
     * Une partie finie ne redevient pas en cours tant que la position relevée
     * reste dans les [FIN_MS] précédant la fin.
     */
    fun noter(liste: List<EpisodeEcoute>, e: EpisodeEcoute): List<EpisodeEcoute> {
        val precedente = liste.firstOrNull { it.emission == e.emission && it.episode == e.episode }
        // Example: with `dureeMs` 1_800_000, any unfinished report at or past 1_770_000 is
        // ignored. The list is returned unchanged, with `le` not refreshed either. The `dureeMs >
        // 0` check matters because with an unknown duration the threshold would be negative and
        // every report would be refused.
        val refuRegression = precedente != null && precedente.fini &&
            !e.fini && precedente.dureeMs > 0 &&
            e.positionMs >= precedente.dureeMs - FIN_MS
        if (refuRegression) return liste

        val avant = listOf(
            e.copy(
                titre = e.titre.ifBlank { precedente?.titre.orEmpty() },
                nomEmission = e.nomEmission.ifBlank { precedente?.nomEmission.orEmpty() },
                image = e.image ?: precedente?.image,
                dureeMs = if (e.dureeMs > 0) e.dureeMs else precedente?.dureeMs ?: 0L,
            ),
        )
        // Every previous entry for this pair is removed, so an episode keeps exactly one entry.
        val apres = liste.filterNot { it.emission == e.emission && it.episode == e.episode }
        // The oldest entries by `le` are dropped past `MAX_EPISODES`.
        return (avant + apres).sortedByDescending { it.le }.take(MAX_EPISODES)
    }

    /** Libellé d'avancement d'un épisode. */
    fun avancement(e: EpisodeEcoute): String = when {
        e.fini -> "Terminé"
        // Under 5 s no position is shown, even when the duration is known.
        e.positionMs < 5_000L -> "Commencé"
        e.dureeMs > 0 -> "À ${FicheEmission.position(e.positionMs)} sur ${FicheEmission.position(e.dureeMs)}"
        else -> "À ${FicheEmission.position(e.positionMs)}"
    }

    fun ecrire(l: List<EpisodeEcoute>): String = buildJsonObject {
        // `lire` does not check this value.
        put("format", 1)
        put("episodes", JsonArray(l.map { e ->
            buildJsonObject {
                put("emission", e.emission); put("episode", e.episode)
                put("titre", e.titre); put("nom_emission", e.nomEmission)
                // A null image writes no key, and `lire` reads a missing key back as null.
                e.image?.let { put("image", it) }
                put("le", e.le); put("position_ms", e.positionMs)
                put("duree_ms", e.dureeMs); put("fini", e.fini)
            }
        }))
    }.toString()

    fun lire(texte: String?): List<EpisodeEcoute> {
        if (texte == null) return emptyList()
        val racine = objet(analyser(texte)) ?: return emptyList()
        return liste(racine["episodes"]).orEmpty().mapNotNull { v ->
            val o = objet(v) ?: return@mapNotNull null
            val emission = texte(o, "emission")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val episode = texte(o, "episode")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Entries without a non-blank emission and episode are skipped. `fini` is true only
            // when the stored value reads as the text "true", and false when it is missing.
            EpisodeEcoute(
                emission = emission, episode = episode,
                titre = texte(o, "titre").orEmpty(),
                nomEmission = texte(o, "nom_emission").orEmpty(),
                image = texte(o, "image"),
                le = entier(o, "le") ?: 0L,
                positionMs = entier(o, "position_ms") ?: 0L,
                dureeMs = entier(o, "duree_ms") ?: 0L,
                fini = texte(o, "fini") == "true",
            )
        }
    }
}
