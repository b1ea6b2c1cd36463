package fr.talraria.aceradios.coeur

/** Un releve de code NRJ et son instant (ms). */
data class ReleveCodeNrj(
    val code: String,
    val tMs: Long
)
