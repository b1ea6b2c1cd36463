package fr.talraria.aceradios.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Bouton de retour de l'écran des pubs de l'épisode.
internal class RetourButtonContent(
    private val retour: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onClick = retour) {
            // The AutoMirrored arrow flips in right-to-left layouts, and screen readers announce
            // the content description "Retour".
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Retour",
            )
        }
    }
}

/** Bouton de retour des barres d'écran. */
@Composable
fun BoutonRetourEcran(retour: () -> Unit) = RetourButtonContent(retour).Content()
