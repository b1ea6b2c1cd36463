package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.MembreReseau
import fr.talraria.aceradios.coeur.emissions.ReseauPodcasts
import fr.talraria.aceradios.emissions.AjoutReseau
import fr.talraria.aceradios.emissions.BilanReseau
import kotlinx.coroutines.launch

/**
 * Feuille modale listant les membres d'un réseau de podcasts : on coche les flux à suivre
 * (coches initiales calculées d'après les flux déjà suivis) puis on les suit d'un seul coup.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleReseau(
    nom: String,
    membres: List<MembreReseau>,
    fermer: () -> Unit,
) {
    val contexte = LocalContext.current
    val actifs = contexte.getRadios()
    val portee = rememberCoroutineScope()
    // Built once for the sheet's lifetime: the lambdas capture `actifs` as read on first
    // composition.
    val depot = remember {
        AjoutReseau(
            actifs.emissions.ajout,
            {
                // With no catalogue loaded, the lookup runs against an empty list.
                AjoutReseau.parFlux(
                    actifs.catalogueEmissions.catalogue?.emissions.orEmpty(),
                    it,
                )
            },
            { actifs.suivisEmissions.suivi(it) != null },
            actifs.emissions::suivre,
            actifs.emissions::oublier,
        )
    }
    val reseau = remember { ReseauPodcasts(nom, membres) }
    val dejaSuiviFlux = remember {
        // Flux des émissions déjà suivies, lus une seule fois à l'ouverture de la feuille.
        actifs.suivisEmissions.suivis.value
            .mapNotNull { actifs.emissions.trouver(it.id)?.flux }
            .toSet()
    }
    // Ensemble des flux cochés ; les coches initiales dépendent de [reseau] et des flux déjà suivis.
    val cochees = remember { mutableStateOf(ReseauPodcasts.acocher(reseau, dejaSuiviFlux)) }
    // enCours : vrai pendant la lecture des flux à suivre.
    val enCours = remember { mutableStateOf(false) }
    // bilan : résultat de [AjoutReseau.suivre], null tant que le suivi n'a pas abouti.
    val bilan = remember { mutableStateOf<BilanReseau?>(null) }
    // suiviLance : passe à vrai au premier clic pour ne pas relancer le suivi.
    val suiviLance = remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = fermer) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(nom, style = MaterialTheme.typography.titleLarge)
            LazyColumn(Modifier.weight(1f, fill = false)) {
                items(reseau.membres) { membre ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = membre.flux in cochees.value,
                            onCheckedChange = { coche ->
                                val flux = membre.flux
                                if (flux != null) {
                                    // `cochees` is a set, so re-checking a flux already present
                                    // leaves it unchanged.
                                    cochees.value = if (coche) cochees.value + flux else cochees.value - flux
                                }
                            },
                            enabled = membre.flux != null && !enCours.value && bilan.value == null,
                        )
                        Column {
                            Text(membre.flux.orEmpty())
                            // Compares against the snapshot taken at opening, so flux followed
                            // from this sheet do not get this label.
                            if (membre.flux in dejaSuiviFlux) {
                                Text("Déjà suivi", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            // Once a result exists, the follow button gives way to Fermer; the sheet offers no
            // second run.
            if (bilan.value == null) {
                Button(
                    onClick = {
                        suiviLance.value = true
                        enCours.value = true
                        portee.launch {
                            // Suit les membres cochés, enregistre le bilan puis baisse le drapeau d'action.
                            val selection = reseau.membres.filter { it.flux in cochees.value }
                            // `portee` is cancelled when the sheet leaves composition, so
                            // dismissing it mid-run can stop this before `bilan` is set.
                            bilan.value = depot.suivre(selection)
                            enCours.value = false
                        }
                    },
                    enabled = !suiviLance.value && cochees.value.isNotEmpty(),
                ) {
                    // The count is of distinct checked flux, not of members; two members sharing a
                    // flux count once.
                    Text(if (enCours.value) "Lecture des flux…" else "Suivre les ${cochees.value.size}")
                }
            } else {
                TextButton(onClick = fermer) {
                    Text("Fermer")
                }
            }
        }
    }
}
