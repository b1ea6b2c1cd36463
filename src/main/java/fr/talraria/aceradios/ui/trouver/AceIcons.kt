/*
 * Gathers the Material icons used by the radio-finding screen under local names.
 */
package fr.talraria.aceradios.ui.trouver

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/** Icônes de l'écran « Trouver une radio ». */
internal object AceIcons {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val Retour: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val Recherche: ImageVector = Icons.Filled.Search
    val Fermer: ImageVector = Icons.Filled.Close
}
