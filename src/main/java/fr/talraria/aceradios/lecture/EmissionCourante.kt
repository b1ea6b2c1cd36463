package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.grilles.Diffusion

/** Émission en cours sur une station — état exposé à l'onglet Podcast pour la carte « En
 *  direct ». [parlee] : l'émission est une parole (magazine) — simple information. */
data class EmissionCourante(
    val stationId: String,
    val diffusion: Diffusion?,
    val emission: Boolean,
    val parlee: Boolean,
)
