package fr.talraria.aceradios.ui.classement

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import fr.talraria.aceradios.coeur.CarteClassement
import fr.talraria.aceradios.coeur.Classement
import fr.talraria.aceradios.ui.CarteTitre
import fr.talraria.aceradios.ui.Selection

/**
 * Rendu d'une entrée de classement. Réutilise [CarteTitre] avec
 * slotSecondaire = rang ; l'évolution figure dans la ligne méta.
 */
@Composable
fun CarteClassementUi(
    c: CarteClassement,
    enCours: String?,
    pochette: String?,
    aime: Boolean,
    surAime: () -> Unit,
    ecouter: () -> Unit,
    selection: Selection<String>,
    modifier: Modifier = Modifier,
) {
    // Nulls and a blank artist are dropped before joining, so no empty segment or doubled
    // separator appears. For example, artist "A" with only a detail "D" gives "A · D".
    val meta = listOfNotNull(
        c.artiste.takeIf { it.isNotBlank() },
        c.evolution?.libelle,
        Classement.detail(c),
        enCours?.let { "▶ $it" },
    ).joinToString(" · ")
    // A null rank leaves the secondary slot empty.
    CarteTitre(
        artiste = c.artiste,
        titre = c.titre,
        modifier = modifier,
        pochette = pochette,
        meta = meta,
        station = c.station,
        aime = aime,
        surAime = surAime,
        ecouter = ecouter,
        selection = selection,
        slotSecondaire = c.rang?.toString(),
        lien = Classement.lienTitre(c),
    )
}
