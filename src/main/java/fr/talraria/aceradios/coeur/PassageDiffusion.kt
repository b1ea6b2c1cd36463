/*
 * Holds one broadcast record: station, textual start time, optional method.
 */
package fr.talraria.aceradios.coeur

/**
 * Here debut is a String, not a Long as in PassageCode.
 */
data class PassageDiffusion(
    val station: String,
    val debut: String,
    val methode: String? = null
)
