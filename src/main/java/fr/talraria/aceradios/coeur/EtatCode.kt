package fr.talraria.aceradios.coeur

/** Titre en cours relevé par le code : [statut], avec l'artiste et le titre éventuels. */
data class EtatCode(
    val statut: String,
    val artiste: String? = null,
    val titre: String? = null,
) {
    /** Vrai seulement si le statut est « sur » et qu'un titre est présent. */
    val sur: Boolean get() = statut == "sur" && !titre.isNullOrEmpty()
}
