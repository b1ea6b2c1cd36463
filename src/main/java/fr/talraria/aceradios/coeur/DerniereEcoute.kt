package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Minimum pour relancer la lecture en un tap : identifiant + nom + groupe + logo + lien du flux.
 *
 * `flux` est optionnel : une écoute relue sans lui désigne toujours la radio.
 */
@Serializable
data class DerniereEcoute(
    val id: String,
    val nom: String,
    val groupe: String = "",
    val logo: String? = null,
    val flux: String? = null,
    /** Horodatage de la dernière lecture. 0 = inconnu. */
    val le: Long = 0,
)
