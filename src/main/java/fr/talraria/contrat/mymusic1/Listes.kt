/*
 * Defines the messages of the mymusic1 contract between the radio and the other app. A
 * ListeDemandee carries a Contexte, the requested titles (each with an optional station and last
 * airing) and a display name. Reponse is the answer, saying whether the list was accepted and how
 * many titles were found. stationId on a list has no default, so every caller must pass it, even
 * as null.
 */
package fr.talraria.contrat.mymusic1

import kotlinx.serialization.Serializable

/**
 * Contrat `mymusic1` partagé avec acé myMusic : les listes de titres que la radio lui demande de
 * jouer ou d'obtenir, et sa réponse.
 */

/** Pourquoi la radio demande une liste ; myMusic choisit d'après lui ce qu'il en fait. */
@Serializable
enum class Contexte { ATTENTE_COUPURE, PLAYLIST_PROCHE, CHEZ_MOI, J_AIME, PLAYLIST_RADIO, TELECHARGER }

/** Un titre demandé : interprète et titre seulement, jamais de fichier. */
@Serializable
data class TitreDemande(
    val interprete: String,
    val titre: String,
    /** La station qui l'a diffusé, s'il y en a une. */
    val stationId: String? = null,
    /** Dernière diffusion connue ; null si inconnue. */
    val dernier: Long? = null,
)

/** Une liste envoyée à myMusic, sous un [nom] qu'il peut montrer. */
@Serializable
data class ListeDemandee(
    val contexte: Contexte,
    val titres: List<TitreDemande>,
    val stationId: String?,
    val nom: String,
)

/** La réponse de myMusic à une liste : acceptée avec le nombre de titres qu'il a trouvés, ou refusée avec un motif. */
data class Reponse(val acceptee: Boolean, val nombreTrouves: Int = 0, val motif: String? = null) {
    companion object {
        /**
         * A refusal always carries zero found titles and the given motif.
         */
        fun refusee(motif: String) = Reponse(acceptee = false, motif = motif)
    }
}
