package fr.talraria.aceradios.coeur

/**
 * Pubs connues de la radio [station], valables jusqu'à [jusqua], avec les ids [retirees]
 * des pubs retirées.
 */
data class ListePubs(
    val station: String,
    val jusqua: Long,
    val pubs: List<PubConnue>,
    val retirees: List<Long>,
)
