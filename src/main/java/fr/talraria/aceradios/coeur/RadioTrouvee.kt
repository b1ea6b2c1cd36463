package fr.talraria.aceradios.coeur

/** Une radio trouvée par la recherche, avec son score et les raisons de sa remontée. */
data class RadioTrouvee(
        val id: String,
        val nom: String,
        val groupe: String?,
        val logo: String?,
        val score: Int,
        val passages: Int,
        val pourquoi: List<String>,     // les raisons de cette remontée, lisibles
        val exemples: List<ExempleRadio>,
)
