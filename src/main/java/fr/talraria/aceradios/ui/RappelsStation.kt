package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.RappelEmission
import fr.talraria.aceradios.coeur.grilles.Diffusion

/** Rappels d'une station : les clés de rappel posées, et l'action de bascule d'une diffusion. */
class RappelsStation(
    val poses: Set<String>,
    val basculer: (Diffusion) -> Unit,
) {
    /**
     * Built from the station and start time only, so it ignores other diffusion fields.
     */
    fun pose(stationId: String, d: Diffusion) = RappelEmission.cle(stationId, d.debut) in poses
}
