package fr.talraria.aceradios.coeur

/**
 * Une trame ID3 : son identifiant (« TIT2 », « TXXX »...), l'éventuelle
 * description (trames TXXX) et la valeur.
 */
data class TrameId3(
    val id: String,
    val description: String?,
    val valeur: String,
)
