package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Une entrée de l'historique des morceaux entendus.
 */
@Serializable
data class EntreeHistorique(
    val artiste: String,
    val titre: String,
    val debut: Long,
    val fin: Long? = null,
    val pochette: String? = null,
) {
    /**
     * Recomputed on every read; having no backing field, it is never serialized.
     */
    val cle: String get() = Normalisation.cleTitre(artiste, titre)
}
