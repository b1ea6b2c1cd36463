package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Resuming the last followed show.
 */
object RepriseEmission {
    /**
     * Serializes the last listened show episode.
     */
    fun ecrire(d: DerniereEcouteEmission): String =
        buildJsonObject {
            // These keys are the ones lire expects.
            put("emission", d.emission)
            put("episode", d.episode)
            put("le", d.le)
        }.toString()

    /**
     * `null` if unreadable or incomplete.
     */
    fun lire(texte: String?): DerniereEcouteEmission? {
        if (texte == null) return null
        // Unparseable or non-object text gives null.
        val obj = texte.analyser().objet() ?: return null
        // A missing "le" is read as 0, so any later station listening then takes precedence.
        return DerniereEcouteEmission(
            emission = obj.texte("emission")?.takeIf { it.isNotBlank() } ?: return null,
            episode = obj.texte("episode")?.takeIf { it.isNotBlank() } ?: return null,
            le = obj.entier("le") ?: 0,
        )
    }

    /**
     * Returns the resume proposal, or `null` if there is none: no last listening, no
     * followed show, a station listened to since, an episode not kept, or no next episode.
     *
     * @param derniereRadioLe when the station was last listened to, if known.
     */
    fun proposer(
        derniereRadioLe: Long?,
        derniere: DerniereEcouteEmission?,
        suivi: SuiviEmission?,
        gardes: List<Episode>,
    ): PropositionReprise? {
        if (derniere == null) return null
        if (suivi == null) return null
        // A station listened to since then takes precedence.
        if (derniereRadioLe != null && derniereRadioLe > derniere.le) return null
        // The episode is recognized by its id or by its address.
        val dernier = gardes.firstOrNull {
            it.id == derniere.episode || CleEpisode.url(it) == derniere.episode
        } ?: return null

        // An episode past its end that can still be resumed goes on to the resume branch below.
        if (suivi.estDepasse(dernier) && !suivi.estReprenable(dernier)) {
            // The episode is over and cannot be resumed: next one, or nothing if there is none.
            val suite = if (suivi.mode.enchaine) {
                // Chaining mode takes the episode after this one. Otherwise the first unheard one
                // is used, unless it is this same episode.
                ChoixEpisode.apres(suivi, gardes, dernier.id)
            } else {
                ChoixEpisode.nonEcoute(suivi, gardes)?.takeIf { it.id != dernier.id }
            } ?: return null
            // The next episode starts from the beginning.
            return PropositionReprise(derniere.emission, suite, 0, suivant = true)
        }
        val reprise = suivi.reprise(dernier)
        return PropositionReprise(derniere.emission, dernier, reprise, suivant = false)
    }

    /**
     * "Reprendre : *show* — *episode*, à *position*" — or "Épisode suivant : …" for the next
     * episode. The position only when it is at least five seconds.
     */
    fun libelle(p: PropositionReprise, nomEmission: String): String {
        val verbe = if (p.suivant) "Épisode suivant" else "Reprendre"
        return buildString {
            append("$verbe : ")
            append(nomEmission)
            append(" — ")
            append(p.episode.titre)
            // At 4 999 ms the position is omitted, and at 5 000 ms it is shown. It is never shown
            // for the next episode.
            if (!p.suivant && p.positionMs >= 5_000) append(", à ${FicheEmission.position(p.positionMs)}")
        }
    }
}
