/*
 * Renders grouped journal shows in two pieces: a summary card that starts playback and has an
 * expand toggle, and a list of the individual followed shows. The caller owns the expanded state:
 * it passes deplie and basculer to CarteJournaux and decides whether to show ListeJournaux. The
 * card plays through the remote control taken from LocalTelecommande. The list gets the app object
 * from the context to stop following a show, and passes each row's show id to ouvrirFiche.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.emissions.ElementMesEmissions
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.LigneMonEmission
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.ui.LocalTelecommande

/**
 * Carte regroupant les émissions-journaux suivies d'un même groupe.
 * Le clic écoute le journal le plus récent.
 */
@Composable
fun CarteJournaux(
    g: ElementMesEmissions.Journaux,
    deplie: Boolean,
    basculer: () -> Unit,
) {
    // The remote control is nullable; when none is provided, tapping the card does nothing.
    val tc = LocalTelecommande.current
    // Écouter = écouter le journal le plus récent.
    val plusRecent = g.lignes.first().emission
    val dernier = g.dernier
    // The summary has two optional parts: with no last episode it shows the placeholder text, and
    // with a last episode but no date only the " à …" time suffix is dropped.
    val resume = if (dernier != null) {
        "Dernier : ${dernier.emission.nom}" +
            (dernier.episode.date?.let { " à ${FicheEmission.heure(it)}" } ?: "")
    } else {
        "Aucun journal pour l'instant"
    }
    // The whole card is the play target, and its content description and test tag are keyed on the
    // group so each group's card can be found on its own.
    Card(
        onClick = { tc?.ecouterEmission(plusRecent) },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = g.titre }
            .testTag("mes-journaux-${g.groupe}"),
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The visual uses the image of the first line that has one, or null when no line has
            // an image. The unread badge is a yes/no flag turned into a count of 1 or 0.
            VisuelAvecPastille(
                emission = g.lignes.firstOrNull { it.emission.image != null }?.emission?.image,
                nom = g.titre,
                nonEcoutes = if (g.nonEcoute) 1 else 0,
            )
            Column(
                modifier = Modifier.padding(top = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TexteCarte(
                    texte = g.titre,
                    maxLignes = 2,
                    important = true,
                )
                // The count is the number of lines passed in, whatever their listen state.
                TexteCarte(
                    texte = "${g.lignes.size} journaux suivis : le plus récent est servi",
                )
                TexteCarte(
                    texte = resume,
                    maxLignes = 2,
                )
            }
            // The button only calls the caller's toggle; the label below changes only once the
            // caller passes back a new deplie value.
            TextButton(
                onClick = basculer,
                modifier = Modifier.testTag("journaux-deplier-${g.groupe}"),
            ) {
                Text(
                    if (deplie) "Masquer les journaux" else "Voir les journaux",
                )
            }
        }
    }
}

/**
 * Liste dépliable des émissions-journaux suivies d'un groupe (le « détail » du regroupement).
 * Chaque ligne ouvre la fiche de l'émission ; le bouton « ne plus suivre » retire le suivi.
 */
@Composable
fun ListeJournaux(
    lignes: List<LigneMonEmission>,
    ouvrirFiche: (String) -> Unit,
) {
    // The app object is looked up once per composition and used by every row's "stop following"
    // button.
    val app = LocalContext.current.getRadios()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("liste-journaux"),
    ) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Rows follow the order of lignes, and each row opens the show's sheet by its id.
            lignes.forEach { e ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { ouvrirFiche(e.emission.id) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    ImageEmission(
                        url = e.emission.image,
                        nom = e.emission.nom,
                        modifier = Modifier.size(40.dp),
                    )
                    // Weight 1 lets the text column take the free width, so the button keeps its
                    // space at the end of the row.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(e.emission.nom, style = MaterialTheme.typography.titleSmall)
                        // The station line appears only when a station name is present.
                        e.nomStation?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Stopping following goes through app.emissions by show id. The test tag
                    // includes the id, so each row's button is distinct.
                    TextButton(
                        onClick = { app.emissions.oublier(e.emission.id) },
                        modifier = Modifier.testTag("journal-ne-plus-suivre-${e.emission.id}"),
                    ) { Text("Ne plus suivre") }
                }
            }
        }
    }
}
