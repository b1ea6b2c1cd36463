package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.FiltreHistorique
import fr.talraria.aceradios.coeur.LigneEcranHistorique
import fr.talraria.aceradios.coeur.PeriodeHistorique

/** Barre de l'écran d'historique : son titre (avec la station filtrée) et le retour. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarreHistorique(filtre: FiltreHistorique, catalogue: Catalogue?, retour: () -> Unit) {
    val station = filtre.station?.let { catalogue?.station(it)?.nom ?: it }
    TopAppBar(
        title = {
            Text(
                listOfNotNull("Historique", station).joinToString(" · "),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = { BoutonRetourEcran(retour) },
    )
}

/**
 * Les filtres de l'historique, posés dans la rangée de l'écran : station, période, titres aimés
 * seulement, puis la recherche.
 */
@Composable
fun ChoixsHistorique(historique: HistoriqueViewModel, filtre: FiltreHistorique, catalogue: Catalogue?, favoris: Set<String>) {
    ChoixStation(filtre, catalogue, favoris) { historique.ouvrir(it) }
    for (p in PeriodeHistorique.entries) {
        FilterChip(
            selected = filtre.periode == p,
            onClick = { historique.choisirPeriode(p) },
            label = { Text(p.libelle) },
        )
    }
    FilterChip(
        selected = filtre.aimesSeulement,
        onClick = { historique.changer(filtre.copy(aimesSeulement = !filtre.aimesSeulement)) },
        label = { Text("Aimés") },
        modifier = Modifier.testTag("historique-aimes"),
    )
    OutlinedTextField(
        value = filtre.recherche,
        onValueChange = { historique.changer(filtre.copy(recherche = it)) },
        label = { Text("Rechercher") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp).testTag("historique-recherche"),
    )
}

/** Une ligne de l'historique, rendue par [EcranHistoriqueItem]. */
@Composable
fun LazyItemScope.ContenuLigneHistorique(
    index: Int,
    lignes: LazyPagingItems<LigneEcranHistorique>,
    catalogue: Catalogue?,
    clesAimees: Set<String>,
    modele: RadiosViewModel,
    ouvrirStation: (String) -> Unit,
    filtre: FiltreHistorique,
) {
    val etatFiltre = rememberUpdatedState(filtre)
    EcranHistoriqueItem(lignes, catalogue, clesAimees, modele, ouvrirStation, etatFiltre)(this, index)
}
