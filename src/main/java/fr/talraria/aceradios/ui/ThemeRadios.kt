/*
 * Builds the app theme from the stock Material 3 light or dark scheme, following the system
 * setting, and derives a muted voyant colour from it that is provided to the content alongside
 * MaterialTheme.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Couleurs d'un voyant : son fond. */
@Immutable
data class Voyant(val fond: Color)

/** Les voyants de l'interface ; [atténué] sert aux repères discrets (bouton « Informations »). */
@Immutable
data class VoyantColors(val atténué: Voyant)

/** Voyants du thème en cours, posés par [ThemeRadios]. */
val LocalVoyantColors = staticCompositionLocalOf { VoyantColors(Voyant(Color(0xFF8A8A8A))) }

/**
 * Thème de l'application : Material 3, clair ou sombre selon le système, avec ses voyants.
 */
@Composable
fun ThemeRadios(contenu: @Composable () -> Unit) {
    val sombre = isSystemInDarkTheme()
    val couleurs = if (sombre) darkColorScheme() else lightColorScheme()
    // The muted voyant is onSurfaceVariant at 60% opacity, replacing the fixed grey default that
    // applies outside ThemeRadios.
    val voyants = VoyantColors(Voyant(couleurs.onSurfaceVariant.copy(alpha = 0.6f)))
    // The local is provided outside MaterialTheme so the same content sees both.
    CompositionLocalProvider(LocalVoyantColors provides voyants) {
        MaterialTheme(colorScheme = couleurs, content = contenu)
    }
}
