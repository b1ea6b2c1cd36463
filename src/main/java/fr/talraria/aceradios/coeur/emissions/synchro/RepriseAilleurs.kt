package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.emissions.Episode

/**
 * Une reprise d'un autre appareil que celui-ci pour une emission.
 * La position est en ms.
 */
data class RepriseAilleurs(
    val emission: String,
    val episode: Episode,
    val appareil: String,
    val positionMs: Long,
    val leMs: Long,
)
