package fr.talraria.aceradios.coeur

/** Un axe de la note, avec son poids, ses points et sa note. */
data class AxeNote(
    val id: String,
    val titre: String,
    val poids: Int?,
    val points: Double?,
    val connus: Int?,
    val note: Int?,
)
