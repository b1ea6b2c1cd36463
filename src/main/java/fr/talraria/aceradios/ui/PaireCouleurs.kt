package fr.talraria.aceradios.ui

import androidx.compose.ui.graphics.Color

/** Un texte ([texte], sa couleur) peint sur un [fond] : de quoi mesurer leur [rapportContraste]. */
data class PaireCouleurs(val nom: String, val texte: Color, val fond: Color)
