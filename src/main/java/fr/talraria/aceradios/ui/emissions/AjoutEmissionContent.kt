package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Navigation

/**
 * Contenu de la fenêtre d'ajout d'une émission : trois onglets (catalogue, annuaire, ajout par
 * adresse) et un bouton de fermeture.
 */
@Composable
fun AjoutEmissionContent(fermer: () -> Unit, onglet: MutableIntState, app: RadiosApp, aChoisir: MutableState<Emission?>) {
    Column(
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Ajouter une émission",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
        )
        // The selected index lives in the caller's state and is read by both the tab row and the
        // body below, so they stay in step.
        TabRow(selectedTabIndex = onglet.intValue) {
            ongletsTabs(onglet)
        }
        Column(
            modifier = Modifier
                .heightIn(min = 240.dp, max = 460.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Any index other than 0 or 1 shows the address tab, so an out-of-range value still
            // renders a body.
            when (onglet.intValue) {
                0 -> OngletCatalogue(ajouter = ajouterDepuisCatalogue(app, fermer, aChoisir))
                // The directory tab adds through the same handler as the address tab, not the
                // catalogue one.
                1 -> OngletAnnuaire(
                    ajouter = ajouterDepuisAdresse(app, fermer, aChoisir),
                    voirFiche = { uid ->
                        fermer()
                        Navigation.ouvrir(Destination.ficheEmission(uid))
                    },
                )
                else -> OngletAdresse(ajouter = ajouterDepuisAdresse(app, fermer, aChoisir))
            }
        }
        TextButton(
            onClick = fermer,
            modifier = Modifier
                .align(Alignment.End)
                .padding(end = 12.dp)
                .testTag("ajout-fermer"),
        ) {
            AjoutEmissionFermerLibelle()
        }
    }
}
