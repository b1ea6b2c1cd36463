package fr.talraria.aceradios.coeur.emissions

/** Un fichier du cache. */
data class FichierCache(
    val id: String,
    val octets: Long,
    val modifieLe: Long,
    val ecoute: Boolean,
)
