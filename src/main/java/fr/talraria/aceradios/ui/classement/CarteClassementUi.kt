package fr.talraria.aceradios.ui.classement

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import fr.talraria.aceradios.coeur.CarteClassement
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Classement
import fr.talraria.aceradios.coeur.ReponseClassement
import fr.talraria.aceradios.ui.CarteTitre
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Selection
import fr.talraria.aceradios.ui.Telecommande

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
        sousTitre = meta,
        id = c.station,
        aime = aime,
        surAime = surAime,
        surClic = ecouter,
        selection = selection,
        rang = c.rang?.toString(),
        lien = Classement.lienTitre(c),
    )
}

/**
 * Une cellule du classement (écrite d'après [ListeClassementItem], qui ne compile pas) : la carte
 * résolue sur le catalogue officiel, sinon sur la station citée par la [reponse] ; aimer le titre
 * le rattache à la station officielle, un clic écoute celle-ci.
 */
@Composable
internal fun CelluleBillboard(
    cellule: CarteClassement,
    reponse: ReponseClassement,
    catalogue: Catalogue?,
    aimesCles: Set<String>,
    modele: RadiosViewModel,
    telecommande: Telecommande,
    selection: Selection<String>,
    cleDe: (CarteClassement) -> String,
) {
    val officielle = cellule.station?.let { catalogue?.station(it) }
    val citee = reponse.station(cellule.station)
    // The name prefers the official station, but the artwork prefers the card's own cover, then
    // the cited logo, and only then the official logo.
    CarteClassementUi(
        c = cellule,
        enCours = officielle?.nom ?: citee?.nom,
        pochette = cellule.pochette ?: citee?.logo ?: officielle?.logo,
        aime = cleDe(cellule) in aimesCles,
        surAime = { officielle?.let { modele.basculerAime(cellule.artiste, cellule.titre, it, cellule.pochette) } },
        ecouter = { officielle?.let { telecommande.ecouter(it) } },
        selection = selection,
    )
}
