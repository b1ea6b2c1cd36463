package fr.talraria.aceradios.coeur.extraits

import kotlinx.serialization.Serializable

/**
 * Métadonnées d'un extrait enregistré.
 * Le fichier audio associé est `<id>.wav`.
 *
 * @property id identifiant unique (sans extension)
 * @property debut début de l'extrait
 * @property duree durée de l'extrait
 * @property taille taille du fichier audio
 * @property code code associé à l'extrait, optionnel
 * @property chromaprint empreinte acoustique de l'extrait, optionnelle
 * @property suggestions titres suggérés pour l'extrait
 */
@Serializable
data class Extrait(
    val id: String,
    val stationId: String,
    val debut: Long,
    val duree: Double,
    val taille: Long,
    val famille: String? = null,
    val code: String? = null,
    val chromaprint: String? = null,
    val suggestions: List<SuggestionExtrait> = emptyList(),
) {
    /** Nom du fichier audio de l'extrait. */
    val fichier: String get() = "$id.wav"
    /**
     * Derived on each read from code having a value, so it cannot drift from it; like fichier, it
     * has no backing field and is left out of the serialized form.
     */
    val avecCode: Boolean get() = code != null
}
