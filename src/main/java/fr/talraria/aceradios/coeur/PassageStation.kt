package fr.talraria.aceradios.coeur

/**
 * Passage diffusé par une station (artiste + titre +
 * heure début). Le champ `station` est optionnel.
 */
data class PassageStation(
    val artiste: String,
    val titre: String,
    val debut: Long = 0L,
    val fois: Int = 1,
    val station: String? = null
)
