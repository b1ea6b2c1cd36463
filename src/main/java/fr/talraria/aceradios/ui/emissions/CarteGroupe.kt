/*
 * Draws one card for a group of shows from an InfoGroupe, using the radios object and the remote
 * control taken from the context and composition locals. A click passes the group's combined show,
 * built by the group service, to the remote control. A long press or the options button sets the
 * local menu flag, which opens a dropdown to edit the group (handed to the caller), dissolve it,
 * or undo through the group repository. The rest of the card is read-only text built from the
 * group, its member rows and the next episode.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.InfoGroupe
import fr.talraria.aceradios.coeur.emissions.LibellesGroupes
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.ui.LocalTelecommande

/**
 * Carte d'un groupe d'émissions : visuel + pastille, nom (gras), membres,
 * mode, prochain à écouter + date, « Aussi dans ». Clic = écouter le
 * groupe entier. Appui long ou bouton d'options : menu modifier /
 * dissoudre / retour arrière.
 */
@Composable
fun CarteGroupe(info: InfoGroupe, modifierGroupe: () -> Unit) {
    val context = LocalContext.current
    val radios = getRadios(context)
    val telecommande = LocalTelecommande.current
    // With no group service the function returns before emitting the Card, so nothing at all is
    // drawn for this group and the click has no service to call.
    val service = radios.emissions.serviceGroupes ?: return
    // The single flag shared by the long press and the icon button; remember keeps it across
    // recompositions, and every menu item sets it back to false before running its action.
    var menu by remember { mutableStateOf(false) }
    val groupe = info.groupe
    // Screen readers get the group name as content description and this detail, built from the
    // group and its remaining count, as state description.
    val accessibilite = LibellesGroupes.detail(groupe, info.restants)
    Card(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {
                    // écoute l'émission combinée du groupe entier
                    telecommande?.ecouterEmission(service.emission(groupe))
                },
                onLongClick = { menu = true },
            )
            .semantics {
                contentDescription = groupe.nom
                stateDescription = accessibilite
            }
            .testTag("groupe-${groupe.id}"),
    ) {
        Column(
            Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Visuel du premier membre ayant une image + pastille des
            // épisodes restants.
            VisuelAvecPastille(
                emission = info.lignes.firstOrNull { it.emission.image != null }?.emission?.image,
                nom = groupe.nom,
                nonEcoutes = info.restants,
            )
            // ligne : [nom gras + membres] [menu contextuel, à droite]
            Row(verticalAlignment = Alignment.Top) {
                // weight(1f) gives the text column all width left after the icon button, so the
                // button stays pinned to the right of the first text line.
                Column(
                    verticalArrangement = Arrangement.Top,
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 4.dp),
                ) {
                    TexteCarte(groupe.nom, maxLignes = 2, important = true)
                    TexteCarte(LibellesGroupes.membres(info.lignes.map { it.emission.nom }), maxLignes = 2)
                }
                // Menu contextuel, à droite de la 1re ligne de texte.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { menu = true },
                        modifier = Modifier.testTag("groupe-menu-${groupe.id}"),
                    ) {
                        Icon(
                            Icons.Filled.MoreVert,
                            contentDescription = "Plus d'options pour le groupe ${groupe.nom}",
                        )
                    }
                    // Placing the menu in the same Box as the icon button anchors the dropdown
                    // next to the button, including when it was opened by a long press on the
                    // card.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Modifier le groupe : délégué à l'appelant.
                        DropdownMenuItem(
                            text = { Text("Modifier le groupe") },
                            onClick = { menu = false; modifierGroupe() },
                            modifier = Modifier.testTag("groupe-modifier-${groupe.id}"),
                        )
                        // Dissolving calls supprimer with the group id right away; the only way
                        // back offered here is the undo item below.
                        DropdownMenuItem(
                            text = { Text("Dissoudre le groupe") },
                            onClick = { menu = false; service.depot.supprimer(groupe.id) },
                            modifier = Modifier.testTag("groupe-dissoudre-${groupe.id}"),
                        )
                        // The condition is read when the menu is composed, so the undo item
                        // appears only if the repository reports an undo is possible at that
                        // moment; its test tag carries no group id, unlike the other items.
                        if (service.depot.retourArrierePossible()) DropdownMenuItem(
                            text = { Text("Annuler la dernière action (retour arrière)") },
                            onClick = { menu = false; service.depot.retourArriere() },
                            modifier = Modifier.testTag("groupe-retour-arriere"),
                        )
                    }
                }
            }
            TexteCarte(LibellesGroupes.mode(groupe.mode), maxLignes = 2)
            // A null next entry yields the fallback sentence, so this line is always present even
            // when the group has nothing left to hear.
            TexteCarte(info.prochain?.let { "Prochain : ${it.episode.titre}" }
                ?: "Rien à écouter pour l'instant", maxLignes = 2)
            // The date line is emitted only when the next episode has a date; otherwise no
            // placeholder takes its place.
            info.prochain?.episode?.date?.let { TexteCarte(FicheEmission.date(it)) }
            // takeIf turns an empty list into null, so the "Aussi dans" line is left out both when
            // there is no next entry and when it appears in no other place.
            info.prochain?.aussiDans?.takeIf { it.isNotEmpty() }?.let {
                TexteCarte(LibellesGroupes.aussiDans(it.map { ligne -> ligne.nom }), maxLignes = 2)
            }
        }
    }
}
