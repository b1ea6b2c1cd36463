/*
 * Groups a station with its palier, an optional diffusion (null by default) and a rang (0 by
 * default).
 */
package fr.talraria.aceradios.coeur

data class Trouvee(
    val station: Station,
    val palier: Palier,
    val diffusion: Diffusion? = null,
    val rang: Int = 0,
)
