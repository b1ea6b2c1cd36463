package fr.talraria.aceradios.coeur

/** Libellés du lot — mode Sélectionner du registre des morceaux. */
object LibellesLot {
    /** Bouton du mode. */
    const val SELECTIONNER = "Sélectionner"

    /** Tout cocher / tout décocher. */
    const val TOUT = "☑ Tout"

    /** Nombre de cochés dans la barre du lot. */
    fun selectionnes(n: Int): String = n.toString()
}
