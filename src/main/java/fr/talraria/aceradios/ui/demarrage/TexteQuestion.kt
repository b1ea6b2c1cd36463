package fr.talraria.aceradios.ui.demarrage

/** Textes d'une question du démarrage. */
data class TexteQuestion(
    val titre: String,
    val description: String,
    val actionPrincipale: String = "Suivant",
    val actionSecondaire: String? = "Passer",
)
