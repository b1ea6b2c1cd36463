package fr.talraria.aceradios.coeur.extraits

import kotlinx.serialization.Serializable

/**
 * Suggestion de morceau : artiste, titre, source et score facultatif.
 */
@Serializable
data class SuggestionExtrait(
    val artiste: String,
    val titre: String,
    /** Origine de la suggestion. */
    val source: String,
    /** Score facultatif de la suggestion. */
    val score: Int? = null,
) {
    /**
     * « Artiste – Titre », sans les parties vides.
     */
    val libelle: String
        get() = listOf(artiste, titre)
            .filter(String::isNotBlank)
            .joinToString(" – ")
}
