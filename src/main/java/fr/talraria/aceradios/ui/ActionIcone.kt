package fr.talraria.aceradios.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

/**
 * Action affichée sous forme d'icône. [separee] : action détachée des autres.
 */
data class ActionIcone(val libelle: String, val icone: Painter, val teinte: Color? = null, val actif: Boolean = true, val separee: Boolean = false, val onClick: () -> Unit)
