package fr.talraria.aceradios.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

const val LIGNES_MAX_NOUVEAUTE = 3

/** Paires de couleurs de chaque texte peint sur la carte « Quoi de neuf ». */
fun pairesCarteQuoiDeNeuf(s: ColorScheme): List<PaireCouleurs> = listOf(
    PaireCouleurs("titre et nouveauté", s.onTertiaryContainer, s.tertiaryContainer),
    PaireCouleurs("Plus tard", s.onTertiaryContainer, s.tertiaryContainer),
    PaireCouleurs("Voir", s.onPrimary, s.primary),
)

/**
 * Ratio de contraste (WCAG) entre deux couleurs — p. ex. texte sur sa surface — selon la formule
 * `(L₁ + 0,05) / (L₂ + 0,05)`, L₁ étant la plus claire. `1` = aucun contraste, `21` = noir/blanc.
 */
fun rapportContraste(a: Color, b: Color): Double {
    // Sorting the two luminances makes the ratio at least 1, whatever the argument order.
    val (clair, fonce) = maxOf(a.luminance(), b.luminance()) to
        minOf(a.luminance(), b.luminance())
    // The 0.05 keeps black from dividing by zero: white on black gives 1.05 / 0.05 = 21.
    return (clair + 0.05) / (fonce + 0.05)
}
