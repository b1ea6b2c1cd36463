package fr.talraria.aceradios.ui

/**
 * Action groupée. [rouge] : action affichée en rouge.
 */
class ActionLot(val libelle: String, val tag: String, val actif: Boolean = true, val rouge: Boolean = false, val action: () -> Unit)
