package fr.talraria.aceradios.coeur

/**
 * Une parution (release MusicBrainz) candidate pour [ChoixParution] : identifiant, statut
 * (`Official`…), nombre de pistes et date (`AAAA[-MM[-JJ]]`).
 */
data class ParutionGroupe(
    val id: String,
    val statut: String?,
    val pistes: Int?,
    val date: String?,
)
