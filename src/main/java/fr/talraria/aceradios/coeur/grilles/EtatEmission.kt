package fr.talraria.aceradios.coeur.grilles

/** État de l’émission d’une station à un instant donné. */
data class EtatEmission(
    val diffusion: Diffusion?, // null = aucune émission en cours
    val affichage: Affichage,
    val prochaine: Long?, // epoch sec de la prochaine réévaluation
)
