package fr.talraria.aceradios.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.reveil.ReglageReveil
import fr.talraria.aceradios.reveil.Reveil

/** « Réveil radio » : l'heure, la station (favoris) et l'interrupteur du réveil. */
@Composable
fun CarteReveil(modele: RadiosViewModel) {
    val context = LocalContext.current
    val reglage = remember { mutableStateOf(ReglageReveil.lire(context)) }
    val exacte = remember { mutableStateOf(true) }
    val menu = remember { mutableStateOf(false) }
    val favoris = modele.favoris.collectAsStateWithLifecycle()
    val catalogue = modele.catalogue.collectAsStateWithLifecycle().value.catalogue
    Carte("Réveil radio") {
        Interrupteur("Réveil à %02d:%02d".format(reglage.value.heure, reglage.value.minute), reglage.value.actif) {
            carteReveilChanger(context, reglage, exacte, reglage.value.copy(actif = it))
        }
        OutlinedButton(
            onClick = {
                TimePickerDialog(context, { _, h, m ->
                    carteReveilChanger(context, reglage, exacte, reglage.value.copy(heure = h, minute = m))
                }, reglage.value.heure, reglage.value.minute, true).show()
            },
            modifier = Modifier.testTag("reveil-heure"),
        ) { Text("Changer l'heure") }
        Box {
            // Sans station choisie, le réveil rejoue la dernière écoutée.
            val nom = catalogue?.station(reglage.value.stationId)?.nom ?: "Dernière écoutée"
            OutlinedButton(onClick = { menu.value = true }, modifier = Modifier.testTag("reveil-station")) {
                Text("Station : $nom")
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                CarteReveilDropdownContent(context, menu, reglage, exacte, favoris, catalogue)
            }
        }
        if (!exacte.value) {
            Text(
                "Alarmes exactes non autorisées : le réveil peut sonner avec quelques minutes de retard.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** Enregistre [nouveau], le montre et reprogramme l'alarme ; [exacte] dit si elle a pu l'être. */
internal fun carteReveilChanger(
    context: Context,
    reglage: MutableState<ReglageReveil>,
    exacte: MutableState<Boolean>,
    nouveau: ReglageReveil,
) {
    nouveau.ecrire(context)
    reglage.value = nouveau
    exacte.value = Reveil.planifier(context)
}
