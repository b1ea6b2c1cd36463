/*
 * Asks the site on demand which liked titles are playing on our stations, then lists the matches
 * with a button to listen to each one's station. A tap on the button sets the state to EnCours and
 * starts a coroutine. It sends the requested titles to the site and turns the Result into either
 * Reponse or Echec. The state held in etat decides the button's label and whether it is enabled,
 * and it also picks what appears below the notice.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.SurNosRadios
import fr.talraria.aceradios.coeur.TitreAime
import kotlinx.coroutines.launch

/**
 * Onglet « Sur nos radios » : à la demande, montre lesquels des titres aimés
 * passent sur nos radios, avec un bouton pour écouter la station concernée.
 *
 * L'état vit dans la composition : quitter l'onglet le remet à zéro.
 */
@Composable
fun OngletSurNosRadios(
    tous: List<TitreAime>,
    telecommande: Telecommande,
) {
    val radios = getRadios(LocalContext.current)
    // This scope belongs to the composition, so a request still running is cancelled when the tab
    // leaves the screen.
    val portee = rememberCoroutineScope()
    var etat by remember { mutableStateOf<EtatSurNosRadios>(EtatSurNosRadios.Repos) }
    // The catalogue can be null. In that case every lookup below gives null and no row gets an
    // "Écouter" button.
    val catalogue = radios.catalogue.catalogue

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (tous.isEmpty()) {
            // Rien n'est demandé au site tant qu'il n'a rien à demander :
            // le bouton attend d'avoir quelque chose à envoyer.
            Text(
                "Aimez des titres (♥) : ceux qui passent sur nos radios apparaîtront ici.",
            )
            // Leaving the Column here means neither the button nor the privacy notice is shown
            // while the list is empty.
            return@Column
        }

        // The button is disabled while EnCours, so a second request cannot start before the first
        // one ends.
        Button(
            modifier = Modifier.testTag("sur-nos-radios-voir"),
            enabled = etat !is EtatSurNosRadios.EnCours,
            onClick = {
                etat = EtatSurNosRadios.EnCours
                portee.launch {
                    // The site client is read inside the coroutine, at the moment of the tap.
                    val mur = radios.mur
                    // Every liked title is reduced to the form the site expects, and
                    // mur.surNosRadios returns a Result rather than throwing.
                    val demandes = SurNosRadios.titresDemandes(tous)
                    val brute = mur.surNosRadios(demandes)
                    // On success, the state keeps both the matches for the liked titles and the
                    // raw answer, since the raw stations list is needed later to word each row. On
                    // failure, it keeps the error's message, or a fixed sentence when the message
                    // is null.
                    etat =
                        brute.fold(
                            onSuccess = { connues ->
                                EtatSurNosRadios.Reponse(
                                    trouves = SurNosRadios.rapprocher(tous, connues),
                                    brute = connues,
                                )
                            },
                            onFailure = { erreur ->
                                EtatSurNosRadios.Echec(
                                    erreur.message ?: "Le site ne répond pas.",
                                )
                            },
                        )
                }
            },
        ) {
            // The label changes only after a response. Repos, EnCours and Echec all keep the first
            // label.
            Text(
                when (etat) {
                    is EtatSurNosRadios.Reponse -> "Actualiser"
                    else -> "Voir ce qui passe sur nos radios"
                },
            )
        }

        Text(
            "La demande envoie au site la liste de vos titres aimés " +
                "(sans votre identité), seulement quand vous touchez ce bouton.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Copying etat into a local val lets the branches below smart-cast it, which the delegated
        // var does not allow.
        when (val affiche = etat) {
            // Nothing appears before the first request.
            EtatSurNosRadios.Repos -> Unit

            EtatSurNosRadios.EnCours -> Text("Recherche en cours…")

            is EtatSurNosRadios.Echec -> Text(
                affiche.message,
                color = MaterialTheme.colorScheme.error,
            )

            is EtatSurNosRadios.Reponse ->
                if (affiche.trouves.isEmpty()) {
                    // An empty match list is a successful answer, so it gets its own message and
                    // not the error colour.
                    Text("Aucun de vos titres aimés ne passe sur nos radios ces 30 derniers jours.")
                } else {
                    // Adaptive cells fit as many 360 dp columns as the width allows. For example,
                    // 800 dp gives two columns of 392 dp once the 8 dp gap is taken out.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 360.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // Rows are keyed by aime.cle. Lazy grids require unique keys, so two
                        // matches with the same cle would fail at runtime.
                        items(affiche.trouves, key = { it.aime.cle }) { trouve ->
                            val station = catalogue?.station(trouve.case.station)
                            // The row's station is looked up by the identifier carried in the
                            // matched case.
                            ListItem(
                                headlineContent = {
                                    Text(
                                        trouve.aime.titre,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                                supportingContent = {
                                    Text(
                                        "${trouve.aime.artiste} · " +
                                            SurNosRadios.phrase(
                                                trouve.case,
                                                affiche.brute.stations,
                                            ),
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                                trailingContent = if (station == null) {
                                    // When no station is found, a null trailing slot leaves the
                                    // row without an action.
                                    null
                                } else {
                                    { TextButton(onClick = { telecommande.ecouter(station) }) { Text("Écouter") } }
                                },
                            )
                        }
                    }
                }
        }
    }
}
