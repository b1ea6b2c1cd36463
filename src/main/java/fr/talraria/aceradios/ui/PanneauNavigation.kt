/*
 * Builds the side drawer's content: a title, then one clickable entry per Rubrique value in enum
 * order, each with an icon, a label and an optional counter. The composable collects several state
 * flows and derives each entry's count through compteur. A click goes through choisir, which
 * either opens the radios page with recomputed filters or hands the destination to Navigation. The
 * caller's apres callback runs afterwards.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.R
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.NouveautesCatalogue
import fr.talraria.aceradios.coeur.OuvertureRadios
import fr.talraria.aceradios.emissions.EtatCatalogueEmissions

/**
 * Contenu du panneau latéral : une entrée par rubrique, avec le compteur de chaque rubrique à
 * droite (nombre de radios chargées, nouveautés non vues du catalogue, nombre d'émissions…).
 * Un séparateur précède Historique et Réglages. [apres] est appelé après chaque choix.
 */
@Composable
fun PanneauNavigation(modele: RadiosViewModel, nbRadios: Int, apres: () -> Unit) {
    // Each flow below is collected with collectAsStateWithLifecycle. The drawer therefore
    // recomposes when favourites, recent stations, the programme catalogue state or the catalogue
    // change log emit, and collection pauses while the lifecycle is below started.
    val radios = LocalContext.current.getRadios()
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    val recentes by radios.reglages.recentes.collectAsStateWithLifecycle()
    val etatEmissions by radios.catalogueEmissions.etat.collectAsStateWithLifecycle()
    val changements by radios.nouveautes.changements.collectAsStateWithLifecycle()
    val vuLe by radios.nouveautes.vuLe.collectAsStateWithLifecycle()
    // The unseen count is recomputed on every recomposition from the change list and the last-seen
    // value, so it follows any new value of either flow.
    val nbNonVus = NouveautesCatalogue.nonVus(changements, vuLe)
    Column(
        Modifier.fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "acé webRadio", Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            "Radios et podcasts", Modifier.padding(start = 12.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Entries follow the declaration order of Rubrique, so moving a value in the enum moves
        // its drawer entry. The divider test below matches values, not positions.
        Rubrique.entries.forEach { rubrique ->
            // Un séparateur précède les rubriques Historique et Réglages.
            if (rubrique == Rubrique.HISTORIQUE || rubrique == Rubrique.REGLAGES) {
                HorizontalDivider(Modifier.padding(vertical = 6.dp))
            }
            // A zero result hides the counter entirely; an empty favourites set shows nothing
            // rather than 0.
            val compteur =
                compteur(nbRadios, nbNonVus, etatEmissions, favoris, recentes, rubrique)
            // apres runs after choisir even when the entry has no destination and choisir returns
            // early.
            NavigationDrawerItem(
                selected = rubrique == Rubrique.ACCUEIL,
                onClick = { choisir(modele, rubrique); apres() },
                label = { Text(rubrique.libelle) },
                modifier = Modifier.testTag(rubrique.tag),
                icon = { IconeRubrique(rubrique) },
                badge = {
                    if (rubrique == Rubrique.NOUVEAUTES) {
                        // Only the news entry uses a Material Badge, and only when something is
                        // unseen; with nbNonVus at 3 it shows a badge reading 3.
                        if (compteur > 0) Badge { Text(compteur.toString()) }
                    } else if (compteur > 0) {
                        // Other entries show a bare number, for example 12 under RADIOS when 12
                        // radios are loaded.
                        Text(compteur.toString())
                    }
                },
            )
        }
    }
}

/** Compteur affiché à droite de chaque rubrique ; 0 lorsque la rubrique n'en porte pas. */
private fun compteur(
    nbRadios: Int,
    nbNonVus: Int,
    etat: EtatCatalogueEmissions,
    favoris: Set<String>,
    recentes: List<String>,
    rubrique: Rubrique,
): Int = when (rubrique) {
    Rubrique.RADIOS -> nbRadios
    Rubrique.NOUVEAUTES -> nbNonVus
    // A catalogue that is null, or one whose emissions is null, yields 0 and therefore no counter.
    Rubrique.EMISSIONS -> etat.catalogue?.emissions?.size ?: 0
    Rubrique.FAVORIS -> favoris.size
    Rubrique.RECENTES -> recentes.size
    else -> 0
}

/**
 * Applique le choix d'une rubrique du panneau : une rubrique sans destination est ignorée, la
 * page radios passe par [ouvrirRadios] avec le groupe de la rubrique, les autres destinations
 * sont ouvertes telles quelles.
 */
private fun choisir(modele: RadiosViewModel, r: Rubrique) {
    // An entry whose destination is null ends the call here without navigating.
    val destination = r.destination ?: return
    // The radios screen is special-cased so the entry's groupe can be applied as a filter; every
    // other destination is opened as it stands.
    if (destination.ecran == Ecran.RADIOS) modele.ouvrirRadios(r.groupe) else Navigation.ouvrir(destination)
}

/**
 * Ouvre la page radios avec les filtres calculés par [OuvertureRadios.filtres] à partir des
 * filtres actuels et de [groupe].
 */
fun RadiosViewModel.ouvrirRadios(groupe: String? = null) {
    // The new filters are derived from the current filter value and set before navigation, so the
    // radios page is opened with them already in place. The null default lets callers open the
    // page without naming a group.
    changerFiltres(OuvertureRadios.filtres(filtres.value, groupe))
    Navigation.ouvrir(Ecran.RADIOS)
}

/**
 * Maps each rubrique to a Material icon or a drawable resource, all with a null
 * contentDescription; the label beside each icon carries the text. Any value not listed falls to
 * the else branch and gets the ic_titres_aimes drawable.
 */
@Composable
private fun IconeRubrique(rubrique: Rubrique) {
    when (rubrique) {
        Rubrique.ACCUEIL -> Icon(Icons.Filled.Home, contentDescription = null)
        Rubrique.RADIOS -> Icon(painterResource(R.drawable.ic_radios), contentDescription = null)
        Rubrique.EMISSIONS -> Icon(Icons.Filled.PlayArrow, contentDescription = null)
        Rubrique.FAVORIS -> Icon(Icons.Filled.Favorite, contentDescription = null)
        Rubrique.RECENTES -> Icon(Icons.Filled.Refresh, contentDescription = null)
        Rubrique.NOUVEAUTES -> Icon(Icons.Filled.Star, contentDescription = null)
        Rubrique.HISTORIQUE -> Icon(painterResource(R.drawable.ic_historique), contentDescription = null)
        Rubrique.REGLAGES -> Icon(Icons.Filled.Settings, contentDescription = null)
        Rubrique.A_PROPOS -> Icon(Icons.Filled.Info, contentDescription = null)
        Rubrique.TROUVER_RADIO -> Icon(Icons.Filled.Search, contentDescription = null)
        Rubrique.TOP40 -> Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)
        else -> Icon(painterResource(R.drawable.ic_titres_aimes), contentDescription = null)
    }
}
