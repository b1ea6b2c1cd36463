package fr.talraria.aceradios.coeur.emissions

/**
 * Un lien vers un instant : sa clé, sa position, et ses repères dans le fichier.
 */
data class LienInstant(
    /** Identité unique de la ligne. */
    val cle: String,
    val tMs: Long,
    /** L'instant dans le fichier ; `null` s'il est inconnu. */
    val fichierMs: Long?,
    /** L'instant annoncé ; `null` sans annonce. */
    val annonceeMs: Long?,
    /** L'instant se place exactement dans ce fichier. */
    val exact: Boolean,
)
