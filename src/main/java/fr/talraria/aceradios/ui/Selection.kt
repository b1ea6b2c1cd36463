/*
 * Keeps a set of checked keys for a list and wires list items to it: a long press toggles a key,
 * and a plain click opens the item unless a selection is under way, in which case it toggles too.
 * The set lives in Compose state, so the action bar and the card colours recompose whenever it
 * changes, and BarreSelection appears only while at least one key is checked.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.LibellesLot

/**
 * Les éléments cochés d'une liste, par leur clé. Tant qu'elle n'est pas vide, un clic coche ou
 * décoche au lieu d'ouvrir.
 */
class Selection<T> {
    /**
     * Each change assigns a new set instead of mutating one, which is what lets Compose notice it;
     * the private setter leaves the three methods below as the only writers.
     */
    var ids: Set<T> by mutableStateOf(emptySet())
        private set

    /** Coche [id], ou le décoche s'il l'était. */
    fun basculer(id: T) {
        // Example: with {a}, basculer(b) gives {a, b}, and basculer(a) then gives {b}; removing
        // the last key ends selection mode, so clicks open again.
        ids = if (id in ids) ids - id else ids + id
    }

    /** Coche toutes les clés de [tous]. */
    fun toutCocher(tous: Collection<T>) {
        // Replaces the set rather than adding to it, so keys checked outside tous are dropped;
        // duplicates in tous collapse into one.
        ids = tous.toSet()
    }

    fun vider() {
        ids = emptySet()
    }
}

/**
 * Clic et appui long d'un élément de [selection] de clé [key] : l'appui long le coche ; le clic
 * l'ouvre ([onOuvrir]), ou le coche dès qu'une sélection est en cours. Sans sélection, le clic ouvre.
 */
fun <T> Modifier.selectionnable(selection: Selection<T>?, key: T, onOuvrir: () -> Unit): Modifier =
    if (selection == null) combinedClickable(onClick = onOuvrir)
    else combinedClickable(
        onLongClick = { selection.basculer(key) },
        onClick = { if (selection.ids.isEmpty()) onOuvrir() else selection.basculer(key) },
    )

/** La même, sous la forme `selectionnable(modifier, selection, cle, clic)`. */
@JvmName("selectionnableDe")
fun <T> selectionnable(modifier: Modifier, selection: Selection<T>?, key: T, onOuvrir: () -> Unit): Modifier =
    modifier.selectionnable(selection, key, onOuvrir)

/** Couleurs d'une carte, cochée ou non. */
@Composable
fun couleurCochee(cochee: Boolean): CardColors =
    if (cochee) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    else CardDefaults.cardColors()

/**
 * Barre d'une sélection en cours, cachée sans rien de coché : le nombre coché, « ☑ Tout » (coche
 * toutes les clés de [tous]), l'action [principale], les [autres] actions et « Annuler ».
 */
@Composable
fun <T> BarreSelection(selection: Selection<T>, tous: List<T>, principale: ActionLot, autres: List<ActionLot>) {
    // Nothing is composed for an empty set, which is also the state vider leaves.
    if (selection.ids.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("barre-selection"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the checked count against the size of the whole list; the weight pushes the
        // buttons to the right end of the row.
        Text("${LibellesLot.selectionnes(selection.ids.size)} / ${tous.size}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        TextButton({ selection.toutCocher(tous) }, Modifier.testTag("selection-tout")) { Text(LibellesLot.TOUT) }
        (listOf(principale) + autres).forEach { a ->
            Button(
                onClick = a.action,
                enabled = a.actif,
                modifier = Modifier.padding(start = 4.dp).testTag(a.tag),
                colors = if (a.rouge) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                else ButtonDefaults.buttonColors(),
            ) { Text(a.libelle) }
        }
        // Cancelling empties the set, which hides the bar and gives clicks back to opening.
        TextButton({ selection.vider() }, Modifier.testTag("selection-annuler")) { Text("Annuler") }
    }
}
