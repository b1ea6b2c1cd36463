/*
 * Lays out one start-up question screen: a header with the optional question number, title and
 * help text, then the caller's field and the action buttons. CadreQuestion measures the space left
 * after safe-drawing insets and padding. It then either places the header beside the field and
 * buttons or stacks them, with EnTete drawing the header in both cases. The step's enum name feeds
 * the screen's test tag, and the TexteQuestion supplies every label, including whether a skip
 * button exists at all.
 */
package fr.talraria.aceradios.ui.demarrage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.EtapeDemarrage

/**
 * Cadre commun d'une question de démarrage : numéro « Question n sur TOTAL », titre (marqué
 * comme en-tête pour l'accessibilité), texte d'aide et champ du type, avec le bouton Suivant
 * et, si un libellé est prévu, le bouton Passer.
 */
@Composable
fun CadreQuestion(
    etape: EtapeDemarrage,
    texte: TexteQuestion,
    surSuivant: () -> Unit,
    surPasser: () -> Unit,
    suivantActif: Boolean = true,
    choix: @Composable () -> Unit,
) {
    // The enum constant's name, lowercased, makes each step's surface tag unique, so UI tests can
    // find the current step as "demarrage-" plus that name.
    val nom = etape.name.lowercase()
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("demarrage-$nom"),
        color = MaterialTheme.colorScheme.background,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .safeDrawingPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The width is measured after insets and padding, so a 640 dp window with 16 dp side
            // padding leaves 608 dp and still gets two columns.
            val deuxColonnes = maxWidth >= 600.dp
            val entete: @Composable () -> Unit = { EnTete(etape, texte) }
            // Suivant, puis Passer si le texte lui donne un libellé
            val boutons: @Composable () -> Unit = {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The callers decide when Suivant is enabled; with the default of true it is
                    // always clickable.
                    Button(
                        onClick = surSuivant,
                        enabled = suivantActif,
                        modifier = Modifier.testTag("demarrage-suivant"),
                    ) { Text(texte.actionPrincipale) }
                    // When actionSecondaire is null no Passer button is drawn, so surPasser can
                    // never be called for that question.
                    texte.actionSecondaire?.let { libelle ->
                        TextButton(
                            onClick = surPasser,
                            modifier = Modifier.testTag("demarrage-passer"),
                        ) { Text(libelle) }
                    }
                }
            }
            // The header stays fixed and the buttons stay below the field: the field gets the
            // height left and scrolls itself (lazy grids, scrolled columns), so a long list of
            // choices never pushes the title off screen.
            val suite: @Composable () -> Unit = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // With fill = false a short field keeps its own height instead of stretching,
                    // so the buttons sit right under it rather than at the bottom of the screen.
                    Column(Modifier.weight(1f, fill = false)) { choix() }
                    boutons()
                }
            }
            if (deuxColonnes) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Equal weights split the row in two halves, so the header column is as wide
                    // as the field column.
                    Column(Modifier.weight(1f)) { entete() }
                    Column(Modifier.weight(1f)) { suite() }
                }
            } else {
                // Narrow layout: header, field and buttons stacked in one column.
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    entete()
                    suite()
                }
            }
        }
    }
}

/**
 * Draws the header shared by both layouts: optional question number, then title and help text.
 */
@Composable
private fun EnTete(etape: EtapeDemarrage, texte: TexteQuestion) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A question number of zero or less hides the counter line; for question 3 the line reads
        // "Question 3 sur" followed by TOTAL.
        if (etape.question > 0) {
            Text(
                text = "Question ${etape.question} sur ${EtapeDemarrage.TOTAL}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Text(
            text = texte.titre,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            text = texte.description,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
