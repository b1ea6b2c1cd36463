package fr.talraria.aceradios.coeur

/** Une radio Icecast. */
data class StationIcecast(
    val id: String,
    val nom: String,
    val flux: String,
    val genre: String? = null,
    val debit: Int? = null,
    val codec: String? = null,
    val pays: String? = null,
    val cid: String? = null,
    val muette: Boolean = false,
    val adulte: Boolean = false,
    val retenueLe: Long? = null,
) {
    /** Flux servi en clair (http). */
    val enClair get() = flux.startsWith("http://")
}
