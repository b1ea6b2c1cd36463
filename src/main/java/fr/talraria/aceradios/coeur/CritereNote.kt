package fr.talraria.aceradios.coeur

/** Un critère de la note d'une station, rattaché à son [axe], avec ses points et son constat. */
data class CritereNote(
    val id: String,
    val axe: String,
    val titre: String,
    val poids: Int?,
    val points: Double?,
    val constat: String?,
)
