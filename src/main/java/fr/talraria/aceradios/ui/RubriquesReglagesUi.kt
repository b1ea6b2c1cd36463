/*
 * Builds the settings screen's Compose pieces: a search field, two layouts for the list of
 * sections (a tile grid and a list with a highlighted selection), and the cards shown for one
 * section or for a search. Section content and search results both go through the private
 * GrilleCartes, which takes pairs of an optional section label and a card. A null label means the
 * card sits inside its own section, and a title means it came from a global search. Each card is
 * then drawn by ContenuCarte, which maps every CarteReglage value to its composable and passes the
 * RadiosViewModel to those that take it. The search text belongs to the caller, and the field only
 * reports edits through onChange.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.CarteReglage
import fr.talraria.aceradios.coeur.RubriqueReglages

/** Champ de recherche portant sur les cartes des réglages. */
@Composable
fun ChampRechercheReglages(
    valeur: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filtering happens as the caller reacts to each onChange, while ImeAction.Search only sets
    // the keyboard's action key.
    OutlinedTextField(
        value = valeur,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth().testTag("reglages-recherche"),
        placeholder = { Text("Rechercher un réglage") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Rechercher") },
        // Le bouton d'effacement n'apparaît que lorsqu'un texte est saisi.
        trailingIcon = if (valeur.isNotEmpty()) {
            {
                // Clearing goes through `onChange`, so the caller's state empties and this button
                // disappears.
                IconButton(onClick = { onChange("") }) {
                    Icon(Icons.Default.Close, contentDescription = "Effacer la recherche")
                }
            }
        } else null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        singleLine = true,
    )
}

/** Grille adaptative des rubriques de réglages ; une tuile ouvre sa rubrique. */
@Composable
fun GrilleRubriques(
    modifier: Modifier,
    ouvrir: (RubriqueReglages) -> Unit,
) {
    // Adaptive columns fit as many 160dp-minimum cells as the width allows. For example, 400dp
    // minus 32dp of padding leaves 368dp, which gives two columns of (368 − 12) / 2 = 178dp each.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 160.dp),
        modifier = modifier.testTag("reglages-rubriques"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tiles follow the declaration order of RubriqueReglages.
        items(RubriqueReglages.entries) { rubrique ->
            Card(onClick = { ouvrir(rubrique) }) {
                Text(
                    rubrique.titre,
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/** Liste des rubriques ; la rubrique [selection] est mise en avant. */
@Composable
fun ListeRubriques(
    selection: RubriqueReglages?,
    modifier: Modifier,
    ouvrir: (RubriqueReglages) -> Unit,
) {
    // The tag matches the grid's tag, so tests find the section list whichever layout is on
    // screen.
    LazyColumn(modifier = modifier.testTag("reglages-rubriques")) {
        items(RubriqueReglages.entries) { rubrique ->
            ListItem(
                headlineContent = { Text(rubrique.titre) },
                modifier = Modifier.clickable { ouvrir(rubrique) },
                colors = if (rubrique == selection) {
                    // The row matching selection gets the secondary container colour, and a null
                    // selection highlights no row.
                    ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                } else {
                    ListItemDefaults.colors()
                },
            )
        }
    }
}

/** Contenu d'une rubrique sélectionnée. */
@Composable
fun ContenuRubrique(
    rubrique: RubriqueReglages,
    modele: RadiosViewModel,
    modifier: Modifier,
) {
    // The label is null because cards shown inside their own section don't repeat its title.
    GrilleCartes(
        cartes = rubrique.cartes.map { null to it },
        modele = modele,
        modifier = modifier,
    )
}

/** Résultats globaux : cartes de toutes les rubriques, avec rappel de la rubrique. */
@Composable
fun ResultatsReglages(
    requete: String,
    cartes: List<CarteReglage>,
    modele: RadiosViewModel,
    modifier: Modifier,
) {
    // The query is trimmed only for display, so a search for "  radio " reads « radio » in the
    // message.
    if (cartes.isEmpty()) {
        Text(
            text = "Aucun réglage ne correspond à « ${requete.trim()} ».",
            modifier = modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        // Each result carries its own section's title, so cards from different sections can be
        // told apart.
        GrilleCartes(
            cartes = cartes.map { it.rubrique.titre to it },
            modele = modele,
            modifier = modifier,
        )
    }
}

/** Grille adaptative de cartes ; la carte des clés prend la pleine largeur.
 *  Chaque élément porte une clé stable (le nom du réglage). */
@Composable
private fun GrilleCartes(
    cartes: List<Pair<String?, CarteReglage>>,
    modele: RadiosViewModel,
    modifier: Modifier,
) {
    // The 340dp minimum is wider than the section tiles, so narrow screens show one card per row.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 340.dp),
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Keys come from the enum name, so each card may appear at most once in cartes, because
        // lazy grids reject duplicate keys. The CLES card spans maxLineSpan and takes a whole row,
        // while every other card takes one cell.
        items(
            cartes,
            key = { it.second.name },
            span = { (_, carte) ->
                GridItemSpan(if (carte == CarteReglage.CLES) maxLineSpan else 1)
            },
        ) { (labelRubrique, carte) ->
            // En résultats de recherche, les cartes portent le nom de leur rubrique.
            Column {
                // A label is drawn above the card only for search results.
                if (labelRubrique != null) {
                    Text(labelRubrique, style = MaterialTheme.typography.labelMedium)
                }
                ContenuCarte(carte, modele)
            }
        }
    }
}

/** Dispatche une carte vers son contenu concret. */
@Composable
fun ContenuCarte(carte: CarteReglage, modele: RadiosViewModel) {
    // Each CarteReglage value needs a branch here, so adding a value to the enum means adding its
    // composable.
    when (carte) {
        CarteReglage.SON_ATTENTE -> CarteSonAttente(modele)
        CarteReglage.MINUTERIE -> CarteMinuterie()
        CarteReglage.REVEIL -> CarteReveil(modele)
        CarteReglage.PRECHARGEMENT -> CartePrechargement()
        CarteReglage.ECRAN_ALLUME -> CarteEcranAllume()
        CarteReglage.MORCEAUX -> CarteMorceaux()
        CarteReglage.ANDROID_AUTO -> CarteAndroidAuto()
        CarteReglage.MES_EMISSIONS -> CarteEmissions()
        CarteReglage.WEBRADIOS_GROUPE -> CarteWebradiosGroupe()
        CarteReglage.HISTORIQUE_OFFICIEL -> CarteHistoriqueOfficiel()
        CarteReglage.CODES_TITRES -> CarteCodesTitres()
        CarteReglage.CLES -> CarteCles(modele, null)
        CarteReglage.COLLECTE -> CarteCollecte(modele)
        CarteReglage.BASE_ACE -> CarteBaseAce(modele)
        CarteReglage.EXTRAITS -> CarteExtraits()
        CarteReglage.TITRES_TECHNIQUES -> CarteTitresTechniques()
        CarteReglage.APPAREIL -> CarteAppareil(modele)
        CarteReglage.MYMUSIC -> CarteMyMusic()
        // SYNCHRO draws two composables stacked inside the same grid item, so they share one key
        // and one cell.
        CarteReglage.SYNCHRO -> {
            CarteSynchro(modele)
            CartePodcastsSynchro()
        }
        CarteReglage.SOBRIETE -> CarteSobriete()
        CarteReglage.CACHE_POCHETTES -> CarteCachePochettes()
        CarteReglage.VERIFICATIONS -> CarteVerifications()
        CarteReglage.PLANTAGES -> CartePlantages()
        CarteReglage.SITE -> CarteSite(modele)
        CarteReglage.AVANCE -> CarteAvance()
        CarteReglage.A_PROPOS -> CarteAPropos(modele)
    }
}
