package fr.talraria.aceradios.coeur.extraits

/**
 * Les différentes manières d'identifier un morceau.
 */
sealed interface TitreIdentifie {

    /** Morceau désigné par son identifiant. */
    data class Valide(
        val id: String,
    ) : TitreIdentifie

    /** Morceau reconnu sur une station ; [debutTitre] peut être inconnu. */
    data class Reconnu(
        val stationId: String,
        val debutTitre: Long?,
        val reconnuLe: Long,
    ) : TitreIdentifie

    /** Morceau désigné par un code et la famille de ce code. */
    data class Code(
        val famille: String,
        val code: String,
    ) : TitreIdentifie
}
