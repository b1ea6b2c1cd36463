/*
 * Settings screen: EcranReglages keeps the open section's id and the search text in saveable
 * state, decides from the available width whether the layout is wide, and passes both states to
 * the top bar and to ContenuReglages. The system back gesture and the top bar's back button both
 * ask RetourReglages.action what to do, so both routes pick between clearing the search, closing
 * the section and leaving the screen in the same way. Interrupteur and Carte are small building
 * blocks: a labelled switch row and a titled card.
 */
package fr.talraria.aceradios.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.ActionRetourReglages
import fr.talraria.aceradios.coeur.RetourReglages
import fr.talraria.aceradios.coeur.RubriqueReglages

@Composable
fun EcranReglages(
    modele: RadiosViewModel,
    messages: SnackbarHostState,
    retour: () -> Unit,
    reglages: RubriqueReglages? = null,
) {
    // The section is kept as its id and turned back into a RubriqueReglages with depuisId below;
    // it starts from the section passed in, or null when none was given.
    val rubriqueId = rememberSaveable { mutableStateOf(reglages?.id) }
    val recherche = rememberSaveable { mutableStateOf("") }
    // A screen opened with a given section counts as reached from a link, which changes both the
    // back rule and whether back is intercepted.
    val depuisLien = reglages != null
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // From 720 dp of available width the screen counts as wide; 719 dp is still narrow.
        val estLarge = maxWidth >= 720.dp
        val rubrique = rubriqueId.value?.let(RubriqueReglages::depuisId)
        // On a wide screen, the first section is shown when none is selected.
        val rubriqueAffichee = rubrique ?: if (estLarge) RubriqueReglages.entries.first() else null
        // Back is intercepted only when there is search text, or when a section is open on a
        // narrow screen not reached from a link; e.g. a wide screen with an empty search leaves
        // back to the default handler.
        BackHandler(
            enabled = recherche.value.isNotEmpty()
                || rubrique != null && !estLarge && !depuisLien,
        ) {
            // Same arguments as the top bar's button, so both back routes take the same action for
            // the same state.
            when (RetourReglages.action(
                recherche.value,
                rubrique != null,
                estLarge,
                depuisLien,
            )) {
                ActionRetourReglages.EFFACER_RECHERCHE -> recherche.value = ""
                ActionRetourReglages.FERMER_RUBRIQUE -> rubriqueId.value = null
                ActionRetourReglages.QUITTER -> retour()
            }
        }
        Scaffold(
            topBar = {
                EnTeteReglages(
                    estLarge = estLarge,
                    rubrique = rubrique,
                    recherche = recherche,
                    depuisLien = depuisLien,
                    rubriqueId = rubriqueId,
                    retour = retour,
                )
            },
            snackbarHost = { BarreMessages(messages) },
        ) { padding ->
            ContenuReglages(padding, recherche, modele, rubriqueAffichee, rubriqueId, estLarge)
        }
    }
}

/** Barre du haut des réglages : le titre de la rubrique ouverte, et un retour qui suit la même
 *  règle que le retour système ([RetourReglages]). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnTeteReglages(
    estLarge: Boolean,
    rubrique: RubriqueReglages?,
    recherche: MutableState<String>,
    depuisLien: Boolean,
    rubriqueId: MutableState<String?>,
    retour: () -> Unit,
) {
    TopAppBar(
        title = { Text(rubrique?.takeIf { !estLarge }?.titre ?: "Réglages") },
        navigationIcon = {
            IconButton(
                onClick = {
                    when (RetourReglages.action(recherche.value, rubrique != null, estLarge, depuisLien)) {
                        ActionRetourReglages.EFFACER_RECHERCHE -> recherche.value = ""
                        ActionRetourReglages.FERMER_RUBRIQUE -> rubriqueId.value = null
                        ActionRetourReglages.QUITTER -> retour()
                    }
                },
                modifier = Modifier.testTag("reglages-retour"),
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
        },
    )
}

/** Les messages transitoires de l'écran des réglages. */
@Composable
fun BarreMessages(messages: SnackbarHostState) = SnackbarHost(messages)

@Composable
fun Interrupteur(
    libelle: String,
    valeur: Boolean,
    changer: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label all the width the switch leaves, pushing the switch to the end
        // of the row.
        Text(libelle, Modifier.weight(1f))
        Switch(checked = valeur, onCheckedChange = changer)
    }
}

@Composable
fun Carte(titre: String, contenu: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(titre, style = MaterialTheme.typography.titleMedium)
            // The content goes below the title, and the column puts 8 dp between them and between
            // each of its children.
            contenu()
        }
    }
}
