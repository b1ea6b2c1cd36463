package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.emissions.RapprochementProgramme
import fr.talraria.aceradios.coeur.grilles.GrilleJour
import fr.talraria.aceradios.getRadios
import java.time.LocalDate

/**
 * Grille des programmes en direct de la station :
 * — elle est lue à l'ouverture de la station [RadiosApp.grilles] ;
 * — chaque ligne du jour choisi est rapprochée d'une émission du catalogue, avec ses replays du jour ;
 * — le choix du jour passe par [BarreJours].
 *
 * Tant que le catalogue des émissions est vide, il est actualisé au passage.
 */
@Composable
internal fun ListeGrilleProgrammes(
    s: Station,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val app = context.getRadios()
    val telecommande = LocalTelecommande.current
    LaunchedEffect(s.id) { app.grilles.ouvrir(s) }
    val gardes by app.grilles.gardes.collectAsStateWithLifecycle()
    val emissionsEcoutees by app.grilles.emissions.collectAsStateWithLifecycle()
    val etatCatalogue by app.catalogueEmissions.etat.collectAsStateWithLifecycle()
    // Keyed on whether the catalogue is missing, so a refresh is attempted only when it turns
    // null. A failed refresh is swallowed and not retried until the key changes.
    LaunchedEffect(etatCatalogue.catalogue == null) {
        if (etatCatalogue.catalogue == null) {
            runCatching { app.catalogueEmissions.actualiser() }
        }
    }

    // jourDe takes seconds since the epoch, not milliseconds.
    val aujourdhui = PlaylistJour.jourDe(System.currentTimeMillis() / 1000)
    // Jour choisi (null : aujourd'hui), conservé par station.
    var choisi by rememberSaveable(s.id) { mutableStateOf<String?>(null) }
    // An unparseable or future saved day falls back to today.
    val date = choisi
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.takeIf { it <= aujourdhui }
        ?: aujourdhui

    val regle = app.grilles.regle(s)
    // La garde n'est lue que si elle vient de la règle en vigueur.
    val semaine = regle?.let { gardes[s.id]?.takeIf { garde -> garde.source == it.nom }?.semaine }
    val entrees = remember(semaine, emissionsEcoutees, s.id, date) {
        GrilleJour.programmes(
            semaine,
            emissionsEcoutees.filter { it.stationId == s.id },
            date,
        )
    }
    // Rapprochement de chaque programme avec une émission du catalogue.
    val emissions = etatCatalogue.catalogue?.emissions.orEmpty()
    // One entry per programme, index-aligned with entrees for the item lookup below. An entry is
    // null when no catalogue emission matches.
    val emissionsLignes = remember(entrees, emissions, s.id) {
        entrees.map { RapprochementProgramme.trouver(emissions, s.id, it.titre, it.animateur) }
    }
    // Duplicates are removed by id, so an emission matched by several slots is passed only once.
    val replays = rememberReplaysDuJour(emissionsLignes.filterNotNull().distinctBy { it.id }, date)

    // testTag : point d'ancrage des tests instrumentés.
    LazyColumn(modifier = modifier.testTag("grille-programmes")) {
        item(key = "jours") {
            BarreJours(
                aujourdhui = aujourdhui,
                jour = date,
                jours = GrilleJour.joursProposes(aujourdhui),
                choisir = { d -> choisi = if (d == aujourdhui) null else d.toString() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )
        }
        if (entrees.isEmpty()) {
            item(key = "vide") {
                Text(
                    when {
                        // An empty list with a non-empty week means nothing airs that day. A null
                        // or empty week means the grid was never read.
                        !semaine.isNullOrEmpty() -> "Aucun programme connu ce jour-là."
                        else -> "La grille de ${s.nom} n'est pas encore connue : elle est lue " +
                            "à l'ouverture de la station, avec du réseau."
                    },
                    modifier = Modifier.padding(vertical = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        items(entrees.size) { index ->
            LigneProgramme(
                p = entrees[index],
                emission = emissionsLignes[index],
                replays = replays,
                ecouter = { e, ep -> telecommande?.ecouterEpisode(e, ep.id, false) },
                modifier = Modifier.padding(vertical = 3.dp),
            )
        }
    }
}

/**
 * Vrai si la règle de grille de cette station la déclare de nature « parlee ».
 */
@Composable
internal fun estRadioParlee(s: Station): Boolean =
    LocalContext.current.getRadios().grilles.regle(s)?.nature == "parlee"
