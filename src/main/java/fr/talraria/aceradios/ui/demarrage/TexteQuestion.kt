package fr.talraria.aceradios.ui.demarrage

/** Textes d'une question du démarrage. */
data class TexteQuestion(
    val titre: String,
    val aide: String,
    val suivant: String = "Suivant",
    val passer: String? = "Passer",
)
