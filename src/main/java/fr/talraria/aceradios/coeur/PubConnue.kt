package fr.talraria.aceradios.coeur

/** Une pub telle que retenue en local : ses empreintes et sa durée connue. */
data class PubConnue(
    val id: Long,
    val duree: Int,
    val empreintes: List<Empreinte>,
    /** Date de dernière mise à jour. */
    val majLe: Long = 0L,
)
