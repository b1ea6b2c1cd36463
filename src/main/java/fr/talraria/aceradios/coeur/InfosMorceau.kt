package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Métadonnées MusicBrainz d'un morceau : enregistrement [mbid], parution
 * retenue ([release], [releaseGroup], [album], [annee], [typeParution]) et
 * compléments (ISRC, label, pays, crédits).
 */
@Serializable
data class InfosMorceau(
    val mbid: String,
    val release: String? = null,
    val releaseGroup: String? = null,
    val album: String? = null,
    val annee: Int? = null,
    val dureeS: Int? = null,
    val isrc: String? = null,
    val score: Int? = null,
    val label: String? = null,
    val pays: String? = null,
    val credits: List<Credit> = emptyList(),
    val typeParution: String? = null,
    val artisteCredite: String? = null,
    val titreEnregistre: String? = null,
)
