package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.TitresPrecedents
import fr.talraria.aceradios.coeur.grilles.EmissionsEcoutees
import fr.talraria.aceradios.coeur.grilles.LignePrecedente
import java.time.LocalDate

/**
 * Écran des titres précédents d'une station : barre de titre avec retour, puis la liste.
 * Revient en arrière si la station est inconnue du catalogue.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranTitresPrecedents(modele: RadiosViewModel, c: Catalogue, stationId: String, retour: () -> Unit) {
    val station = c.station(stationId)
    // retour() is a navigation side effect, so it runs from an effect rather than during
    // composition.
    LaunchedEffect(station) { if (station == null) retour() }
    // Returning here keeps everything below from running with a null station.
    if (station == null) return

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TitreEcranTitresPrecedents(station) },
                navigationIcon = { BoutonRetourEcran(retour) },
            )
        },
    ) { marges ->
        ListeTitresPrecedents(
            station = station,
            modele = modele,
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .padding(horizontal = 16.dp),
        )
    }
}

/**
 * Corps de la liste des titres précédents d'une station (filtre + bandeau officiel + extraits +
 * liste paginée). Le jour, le filtre et la pagination sont propres à ce panneau et repartent de
 * zéro quand la station change.
 *
 * Pour une radio parlée, la grille des programmes (`ListeGrilleProgrammes`) est affichée à la
 * place.
 */
@Composable
fun ListeTitresPrecedents(
    station: Station,
    modele: RadiosViewModel,
    modifier: Modifier = Modifier,
) {
    if (estRadioParlee(station)) {
        ListeGrilleProgrammes(station, modifier)
        return
    }

    /**
     * Jour de la playlist affichée, en ISO (`yyyy-MM-dd`) pour survivre aux changements de
     * configuration ; `null` (ou un texte illisible) laisse `rememberPlaylistJour` choisir le jour.
     */
    var dateTexte by rememberSaveable(station.id) { mutableStateOf<String?>(null) }
    // An unreadable saved date becomes null, which lets rememberPlaylistJour pick the day as if
    // nothing were saved.
    val date = dateTexte?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    val jour = rememberPlaylistJour(station, modele, date)
    var filtre by rememberSaveable(station.id) { mutableStateOf("") }
    // La pagination repart à une page quand la station, le filtre ou le jour changent.
    val pages = rememberSaveable(station.id, filtre, jour.jour.toString()) { mutableIntStateOf(1) }
    // The list is recomputed only when the day or the filter changes, not on each page step.
    val lignes = remember(jour, filtre) {
        // The titles are filtered together first. Each Titre line is then kept by set membership,
        // which keeps the original order and interleaving.
        val titres = TitresPrecedents.filtrer(
            jour.lignes.mapNotNull { (it as? LignePrecedente.Titre)?.ligne },
            filtre,
        ).toSet()
        val aAfficher = jour.lignes.filter { ligne ->
            when (ligne) {
                is LignePrecedente.Titre -> ligne.ligne in titres
                is LignePrecedente.Emission -> EmissionsEcoutees.correspond(ligne.emission, filtre)
                // Les non-reconnus n'ont pas de titre à comparer au filtre : ils ne restent que
                // si celui-ci est vide.
                is LignePrecedente.NonReconnus -> filtre.isBlank()
            }
        }
        // Les trous ne sont intercalés qu'avec un filtre vide.
        PlaylistJour.intercaler(aAfficher, { it.debut }, if (filtre.isBlank()) jour.trous else emptyList())
    }
    val affichees = TitresPrecedents.affichees(lignes.size, pages.intValue)
    val etat = rememberLazyListState()
    // Avance auto : quand la dernière ligne affichée arrive à l'écran, on découvre la page
    // suivante sans bouton.
    LaunchedEffect(etat, lignes.size, affichees) {
        // Item indices count the three header items (filtre, officiel, extraits), so the threshold
        // trips before the true end. With affichees = 50, index 50 is the 48th line, three lines
        // before the last one shown. An empty layout reads as index 0.
        snapshotFlow { etat.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { dernierVisible ->
                if (dernierVisible >= affichees && affichees < lignes.size) {
                    pages.intValue += 1
                }
            }
    }
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    LazyColumn(
        state = etat,
        modifier = modifier.testTag("titres-precedents"),
    ) {
        item(key = "filtre") {
            FiltreTitresPrecedents(jour = jour, filtre = filtre, changerJour = { dateTexte = it }) { filtre = it }
        }
        item(key = "officiel") { LienHistoriqueOfficiel(station, modele) }
        item(key = "extraits") { ExtraitsDeStation(station.id) }

        items(lignes.take(affichees)) { element ->
            ElementTitresPrecedents(element, station, modele, aimes)
        }

        item(key = "fin") {
            FinListeTitresPrecedents(affichees, lignes, pages, jour, station, filtre)
        }
    }
}
