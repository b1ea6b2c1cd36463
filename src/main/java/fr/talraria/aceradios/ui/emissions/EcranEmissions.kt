/*
 * Shows the followed-shows screen: a top bar with back and sync buttons, a playback bar at the
 * bottom, and four tabs. On entry it starts the on-open podcast sync and a check, refresh and
 * reread sequence. The tab index `onglet` and the counter `rafraichi` are saved with
 * rememberSaveable, so they survive recreation. Each time `rafraichi` grows, it is passed to the
 * first tab so it reloads after background work.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.BarreLecture
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import kotlinx.coroutines.launch

/**
 * Material3's TopAppBar is experimental, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranEmissions(
    retour: () -> Unit,
    destination: Destination = Destination.de(Ecran.EMISSIONS),
) {
    val app = LocalContext.current.radios
    // Work launched from the sync button runs in this scope, which is cancelled when the screen
    // leaves composition.
    val portee = rememberCoroutineScope()

    // L'onglet initial dépend de la destination demandée et de l'absence d'émissions suivies.
    var onglet by rememberSaveable {
        // The initial value is computed only at first composition, so later changes to the
        // followed list never switch tabs by themselves.
        mutableIntStateOf(destination.ongletEmissions(app.suivisEmissions.suivis.value.isEmpty()))
    }

    // Only changes to this counter matter, not its value; after the startup sequence it has risen
    // by two.
    var rafraichi by rememberSaveable { mutableIntStateOf(0) }

    DialoguesSynchroPodcasts(true)

    // A Unit key runs this once each time the screen enters composition, not on recompositions.
    LaunchedEffect(Unit) {
        app.synchroPodcasts.alOuverture()
    }

    // Vérifie les émissions suivies, rafraîchit les journaux puis relit les nouveautés ;
    // les échecs sont ignorés et `rafraichi` avance pour relancer l'affichage.
    LaunchedEffect(Unit) {
        // Each step is wrapped separately, so an exception in one step does not stop the later
        // steps.
        runCatching { app.emissions.verifierSuivies() }
        runCatching { app.emissions.rafraichirJournaux() }
        // Bumping the counter here lets the first tab show refreshed logs before the reread of new
        // items finishes.
        rafraichi++
        runCatching { app.emissions.relireNouveautes() }
        rafraichi++
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mes émissions") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            portee.launch {
                                app.synchroPodcasts.synchroniser()
                                // Runs only after `synchroniser` returns, so the first tab reloads
                                // with the synced data.
                                rafraichi++
                            }
                        },
                    ) {
                        Icon(Icons.Filled.Sync, contentDescription = "Synchroniser maintenant")
                    }
                },
            )
        },
        bottomBar = { BarreLecture() },
    ) { marges ->
        Column(
            Modifier.padding(marges),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tab indices 0 to 3 match the `when` branches below, in order.
            TabRow(selectedTabIndex = onglet) {
                Tab(onglet == 0, { onglet = 0 }, text = { Text("Mes émissions") })
                Tab(
                    onglet == 1,
                    { onglet = 1 },
                    text = { Text("File") },
                    icon = { Icon(Icons.Filled.Schedule, null) },
                )
                Tab(onglet == 2, { onglet = 2 }, text = { Text("Découvrir") })
                Tab(onglet == 3, { onglet = 3 }, text = { Text("Ajouter") })
            }
            // The weight makes the box take the height left under the tab row; the test tag lets
            // UI tests find it.
            Box(Modifier.weight(1f).testTag("ecran-emissions"), contentAlignment = Alignment.TopStart) {
                when (onglet) {
                    // These callbacks change tab just by writing `onglet`, which recomposes the
                    // `when`.
                    0 -> OngletMesEmissions(
                        ouvrirFiche = { Navigation.ouvrir(Destination.ficheEmission(it)) },
                        versDecouvrir = { onglet = 2 },
                        versFile = { onglet = 1 },
                        valeur = rafraichi,
                    )
                    1 -> OngletFile(versMesEmissions = { onglet = 0 })
                    // Besides the tab row, this and the first tab are the only places that open a
                    // show's page.
                    2 -> OngletDecouvrir(ouvrirFiche = { Navigation.ouvrir(Destination.ficheEmission(it)) })
                    else -> OngletAjouter()
                }
            }
        }
    }
}
