package fr.talraria.aceradios.coeur

/**
 * Description d'un annuaire annoncé : version, date de génération, nombre de stations,
 * tailles et adresse.
 */
data class DescriptionAnnuaire(
    val version: String,
    /** Date de génération ; peut être absente. */
    val genereLe: String?,
    /** Nombre de stations de l'annuaire. */
    val stations: Int,
    val taille: Long,
    val tailleJson: Long,
    val adresse: String,
)
