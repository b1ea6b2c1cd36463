/*
 * Shows the catalogue emissions that the user does not follow yet, filtered by a search field, and
 * passes the tapped one to the callback. The followed list and the catalogue state come from the
 * application object as lifecycle-aware flows. When no catalogue is known, one refresh is started
 * and a fallback message is shown until the state flow delivers a catalogue. Results are matched
 * on id against followed emissions and drawn in a lazy list keyed by id.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.LibellesGenres

/**
 * Onglet du catalogue : émissions recherchables, hors celles déjà suivies.
 * Toucher une émission la transmet à [choisir].
 */
@Composable
fun OngletCatalogue(choisir: (Emission) -> Unit) {
    val appli = LocalContext.current.getRadios()
    val suivis by appli.suivisEmissions.suivis.collectAsStateWithLifecycle()
    val etat by appli.catalogueEmissions.etat.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed query across configuration changes.
    var recherche by rememberSaveable { mutableStateOf("") }

    // Chargement unique du catalogue s'il n'est pas encore connu ; les erreurs sont ignorées.
    LaunchedEffect(Unit) {
        // Reading etat here gives its current value when the effect starts, so a catalogue that is
        // already loaded is not fetched again.
        if (etat.catalogue == null) runCatching { appli.catalogueEmissions.actualiser() }
    }

    // Copied into a local val so the null check below can smart-cast it, which a delegated
    // property does not allow.
    val catalogueActuel = etat.catalogue
    if (catalogueActuel == null) {
        Text(
            "La liste des émissions n'est pas disponible pour l'instant. L'annuaire ou une " +
                "adresse permettent d'ajouter une émission.",
        )
        // Nothing else is drawn, not even the search field, until a recomposition brings a
        // non-null catalogue.
        return
    }

    val catalogue = appli.catalogue.catalogue
    // On exclut d'office les émissions déjà suivies : inutile de les proposer à ajouter.
    val trouvees = EmissionsDeDepart.chercher(catalogueActuel, recherche) {
        // While appli.catalogue.catalogue is null, this lookup yields null for every station.
        catalogue?.station(it)?.nom
    }.filterNot { emission -> suivis.any { it.id == emission.id } }

    OutlinedTextField(
        value = recherche,
        onValueChange = { recherche = it },
        label = { Text("nom, animateur, radio…") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("ajout-catalogue-recherche"),
    )
    // The ending depends on the query: a blank query with no results means every catalogue
    // emission is already followed.
    if (trouvees.isEmpty()) {
        Text(
            "Rien à ajouter" +
                (if (recherche.isBlank()) " : vous suivez déjà tout le catalogue." else " pour cette recherche."),
        )
    }
    LazyColumn {
        // Lazy list keys must be unique, so each id may appear only once in the results.
        items(trouvees, key = { it.id }) { emission ->
            LigneEmission(
                nom = emission.nom,
                precision = LibellesGenres.libelle(emission.genre),
                image = emission.image,
                tag = "emission-ajout-${emission.id}",
                choisir = { choisir(emission) },
            )
        }
    }
}
