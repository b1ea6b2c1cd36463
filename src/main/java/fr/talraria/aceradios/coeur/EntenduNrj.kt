package fr.talraria.aceradios.coeur

/** Morceau NRJ entendu, avec l'indication [approximatif]. */
data class EntenduNrj(
    val morceau: MorceauNrj,
    val approximatif: Boolean,
)
