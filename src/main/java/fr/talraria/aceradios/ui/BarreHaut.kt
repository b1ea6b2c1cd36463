/*
 * Builds the top app bar, with a search field as its title, an optional menu button on the left
 * and three action icons on the right. It keeps no state of its own. The search text arrives as
 * recherche and each edit leaves through surRecherche, so the caller owns the text and must pass
 * the new value back for the field to change. Pressing enter in the field calls surEntree when it
 * is not null.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import fr.talraria.aceradios.R

/**
 * Barre du haut : champ de recherche, menu facultatif et accès à
 * l'historique, aux aimés et aux réglages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarreHaut(
    recherche: String,
    surRecherche: (String) -> Unit,
    menu: (() -> Unit)?,
    ouvrirReglages: () -> Unit,
    ouvrirAimes: () -> Unit,
    ouvrirHistorique: () -> Unit,
    surEntree: (() -> Unit)? = {},
) {
    // surEntree defaults to an empty action, not null. An explicit null makes the entry do nothing.
    TopAppBar(
        title = {
            ChampRecherche(recherche, surRecherche) { surEntree?.invoke() }
        },
        navigationIcon = {
            if (menu != null) {
                // The menu button exists only when menu is non-null. Passing null removes the
                // navigation icon entirely rather than disabling it.
                IconButton(onClick = menu) {
                    Icon(
                        Icons.Default.Menu,
                        contentDescription = stringResource(R.string.menu),
                    )
                }
            }
        },
        actions = {
            IconButton(onClick = ouvrirHistorique) {
                // The actions are laid out in call order: history, liked items, then settings.
                // Each icon takes its content description from a string resource so screen readers
                // can announce it.
                Icon(
                    Icons.Default.History,
                    contentDescription = stringResource(R.string.ouvrir_historique),
                )
            }
            IconButton(onClick = ouvrirAimes) {
                Icon(
                    Icons.Default.Favorite,
                    contentDescription = stringResource(R.string.ouvrir_aimes),
                )
            }
            IconButton(onClick = ouvrirReglages) {
                Icon(
                    Icons.Default.Settings,
                    contentDescription = stringResource(R.string.ouvrir_reglages),
                )
            }
        },
    )
}
