/*
 * Builds the screen for adding an emission, shown either as a dialog (AjoutEmission) or inline as
 * a tab (OngletAjouter). Both hand the same shared content a tab index, the app and a
 * pending-emission state. A tab row switches between the catalogue, directory and address panes.
 * Picking an emission either follows it at once in the mode that EmissionsDeDepart.modeDOffice
 * imposes and then closes, or parks it in aChoisir. ChoixModeAjout then shows a mode chooser while
 * an emission is pending and clears the pending state on a pick or a cancel.
 */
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.material3.Tab
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.Surface
import fr.talraria.aceradios.radios
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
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
            // Index 0 shows the catalogue and 1 the directory; any other value, in practice 2,
            // shows the address pane. The directory and address panes both go through
            // ajouterDepuisAdresse, so their emissions join the personal list before being
            // followed. The directory's ouvrirFiche closes first and then navigates to the
            // emission's sheet.
            when (onglet.intValue) {
                0 -> OngletCatalogue(choisir = ajouterDepuisCatalogue(app, fermer, aChoisir))
                1 -> OngletAnnuaire(
                    choisir = ajouterDepuisAdresse(app, fermer, aChoisir),
                    ouvrirFiche = { uid ->
                        fermer()
                        Navigation.ouvrir(Destination.ficheEmission(uid))
                    },
                )
                else -> OngletAdresse(choisir = ajouterDepuisAdresse(app, fermer, aChoisir))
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

/** Les trois onglets de l'ajout : catalogue, annuaire, adresse. */
@Composable
private fun ongletsTabs(onglet: MutableIntState) {
    // Each tab's index is its position in this list, so the order here must match the branches of
    // the when in AjoutEmissionContent. The test tags come out as ajout-onglet-0 to
    // ajout-onglet-2.
    listOf("Catalogue", "Annuaire", "Adresse").forEachIndexed { i, libelle ->
        Tab(
            selected = onglet.intValue == i,
            onClick = { onglet.intValue = i },
            text = { Text(libelle) },
            modifier = Modifier.testTag("ajout-onglet-$i"),
        )
    }
}

@Composable
private fun AjoutEmissionFermerLibelle() = Text("Fermer")

/**
 * Suit l'émission choisie : d'office dans le mode qu'elle impose, puis ferme ; sinon elle attend
 * dans [aChoisir] le choix de son mode.
 */
private fun suivreOuDemander(app: RadiosApp, fermer: () -> Unit, aChoisir: MutableState<Emission?>, e: Emission) {
    // A null mode means the emission imposes none, so it waits in aChoisir for the user to pick
    // one. Otherwise it is followed in that mode and the add screen closes straight away.
    val mode = EmissionsDeDepart.modeDOffice(e)
    if (mode == null) {
        aChoisir.value = e
    } else {
        app.emissions.suivre(e, mode)
        fermer()
    }
}

/** L'ajout d'une émission du catalogue. */
private fun ajouterDepuisCatalogue(app: RadiosApp, fermer: () -> Unit, aChoisir: MutableState<Emission?>): (Emission) -> Unit =
    { e -> suivreOuDemander(app, fermer, aChoisir, e) }

/** L'ajout d'une émission lue à son adresse : elle rejoint d'abord les émissions perso. */
private fun ajouterDepuisAdresse(app: RadiosApp, fermer: () -> Unit, aChoisir: MutableState<Emission?>): (Emission) -> Unit =
    { e ->
        app.emissions.perso.ajouter(e)
        suivreOuDemander(app, fermer, aChoisir, e)
    }

/** Le choix du mode de l'émission en attente, puis son suivi. */
@Composable
private fun ChoixModeAjout(app: RadiosApp, aChoisir: MutableState<Emission?>, fermer: () -> Unit) {
    // While no emission is pending, nothing is composed, so the chooser only appears once
    // suivreOuDemander has set aChoisir.
    val e = aChoisir.value ?: return
    ChoixModeEmission(
        e,
        null,
        { mode ->
            app.emissions.suivre(e, mode)
            // Clearing aChoisir before closing hides the chooser. Cancelling only clears it, so
            // the add screen stays open for another pick.
            aChoisir.value = null
            fermer()
        },
        { aChoisir.value = null },
    )
}

/** La fenêtre d'ajout d'une émission ; [fermer] la referme. */
@Composable
fun AjoutEmission(fermer: () -> Unit) {
    val app = LocalContext.current.radios
    // The selected tab is saved with rememberSaveable and survives recreation of the state, while
    // the pending emission is held with plain remember.
    val onglet = rememberSaveable { mutableIntStateOf(0) }
    val aChoisir = remember { mutableStateOf<Emission?>(null) }
    Dialog(onDismissRequest = fermer) {
        Surface(shape = MaterialTheme.shapes.extraLarge) { AjoutEmissionContent(fermer, onglet, app, aChoisir) }
    }
    // This is composed beside the Dialog rather than inside it, so the mode chooser is a separate
    // element shown on top of the add dialog.
    ChoixModeAjout(app, aChoisir, fermer)
}

/** L'onglet « Ajouter » de l'écran des émissions ; fermer y revient au premier onglet de l'ajout. */
@Composable
fun OngletAjouter() {
    val app = LocalContext.current.radios
    val onglet = rememberSaveable { mutableIntStateOf(0) }
    val aChoisir = remember { mutableStateOf<Emission?>(null) }
    // Inline, closing only resets to the catalogue tab, so after an emission is followed the add
    // content stays on screen.
    val fermer = { onglet.intValue = 0 }
    AjoutEmissionContent(fermer, onglet, app, aChoisir)
    ChoixModeAjout(app, aChoisir, fermer)
}
