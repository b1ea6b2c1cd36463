/*
 * Builds the search tab for adding a show: a text field and a button both trigger one search call
 * on a coroutine scope tied to the composition, and the result is shown below as either a failure
 * message or a list. The list part sorts the results in an order loaded from the app settings and
 * saved back whenever the user changes it. A tap on a result with an id opens its record; a result
 * without an id is first turned into a show, which is then passed to the selection callback. The
 * typed term survives rotation, but the result and the busy flag do not, since they use plain
 * remember.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.TriRecherche
import fr.talraria.aceradios.emissions.ResultatRecherche
import kotlinx.coroutines.launch

/**
 * Recherche d'une émission : on tape le terme, on lance, et le résultat
 * (liste ou échec) s'affiche sous le champ.
 *
 * [choisir] crée et sélectionne l'émission d'un résultat sans identifiant,
 * [ouvrirFiche] ouvre la fiche sinon.
 */
@Composable
internal fun OngletAnnuaire(
    choisir: (Emission) -> Unit,
    ouvrirFiche: (String) -> Unit,
) {
    val app = LocalContext.current.getRadios()
    val portee = rememberCoroutineScope()

    // Le terme saisi survit à la rotation d'écran.
    var terme by rememberSaveable { mutableStateOf("") }
    var resultat by remember { mutableStateOf<ResultatRecherche?>(null) }
    var enCours by remember { mutableStateOf(false) }

    // Both the keyboard Search action and the button end up here. The enCours check blocks a
    // second search while one is still running, even when it comes from the keyboard, where the
    // disabled button has no effect.
    fun chercher() {
        if (enCours) return
        enCours = true
        portee.launch {
            // The term is read when the coroutine runs. Setting resultat recomposes the screen
            // into the failure or list branch below.
            resultat = app.emissions.ajout.chercher(terme)
            enCours = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = terme,
                onValueChange = { terme = it },
                label = { Text("ex : librairie, histoire") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { chercher() }),
                modifier = Modifier.weight(1f)
                    .testTag("ajout-annuaire-recherche"),
            )
            Button(
                onClick = { chercher() },
                enabled = !enCours,
                modifier = Modifier.testTag("ajout-annuaire-chercher"),
            ) { Text("Chercher") }
        }
        Text(
            "Une seule recherche : le catalogue, puis Podcast Index, Apple Podcasts, fyyd et gpodder.net, par le site, quand vous la lancez.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The state is copied into a local val so that the is-checks can smart-cast it; a
        // delegated var cannot be smart-cast.
        when (val r = resultat) {
            // Before the first search nothing is shown under the hint.
            null -> Unit
            is ResultatRecherche.Echec -> Text(
                r.message,
                modifier = Modifier.fillMaxWidth().testTag("ajout-annuaire-echec"),
            )
            is ResultatRecherche.Liste -> Resultats(r, choisir, ouvrirFiche)
        }
    }
}

@Composable
private fun ColumnScope.Resultats(
    liste: ResultatRecherche.Liste,
    choisir: (Emission) -> Unit,
    ouvrirFiche: (String) -> Unit,
) {
    val app = LocalContext.current.getRadios()
    // Ordre d'affichage, lu dans les réglages et enregistré à chaque
    // changement.
    var tri by remember { mutableStateOf(TriRecherche.de(app.reglages.triRecherche)) }
    // The current time in seconds is taken again on every recomposition and passed to each row's
    // precision text.
    val maintenant = System.currentTimeMillis() / 1000
    // Trié une seule fois par liste et par ordre, pas à chaque recomposition.
    val affichees = remember(liste, tri) { TriRecherche.trier(liste.reponse.resultats, tri) }
    // The emptiness check uses the unsorted list, which holds the same items as the sorted one.
    if (liste.reponse.resultats.isEmpty()) {
        Text(
            "Aucune émission trouvée pour « ${liste.terme} ». Essayez un autre mot, ou ajoutez-la par son adresse RSS.",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                .testTag("ajout-annuaire-vide"),
        )
    } else {
        // The local state and the setting are updated together. The local change alters the
        // remember key above, which triggers a re-sort.
        ChoixTriRecherche(tri) { nouveau ->
            tri = nouveau
            app.reglages.triRecherche = nouveau.code
        }
        // Un résultat avec identifiant ouvre sa fiche ; sinon l'émission est
        // créée depuis le résultat, puis choisie.
        LazyColumn(Modifier.weight(1f, fill = false)) {
            // Lazy list keys must be unique, so each result is keyed by its id, or by its feed
            // when it has no id.
            items(
                count = affichees.size,
                key = { i -> affichees[i].id ?: affichees[i].flux },
            ) { i ->
                val e = affichees[i]
                LigneEmission(
                    nom = e.nom,
                    precision = e.precision(maintenant),
                    image = e.image,
                    tag = "annuaire-resultat",
                ) {
                    if (e.id != null) {
                        ouvrirFiche(e.id!!)
                    } else {
                        // depuisResultat can return null, and then no show is chosen and the tap
                        // does nothing visible.
                        app.emissions.ajout.depuisResultat(e)?.let(choisir)
                    }
                }
            }
        }
    }
    // The per-source status text is shown below both the result list and the empty message,
    // because this check runs in either case.
    if (liste.reponse.etats.isNotEmpty()) {
        Text(
            liste.reponse.etats,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 6.dp).testTag("ajout-annuaire-etats"),
        )
    }
}

/**
 * Les boutons de tri des résultats, un par ordre, et celui en cours
 * sélectionné.
 */
@Composable
private fun ChoixTriRecherche(actuel: TriRecherche, onChoix: (TriRecherche) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Trier :", style = MaterialTheme.typography.labelLarge)
        // One chip is created per enum entry, in declaration order. Its test tag is built from the
        // same code that is stored in the settings.
        TriRecherche.entries.forEach { tri ->
            val selec = tri == actuel
            FilterChip(
                selected = selec,
                onClick = { onChoix(tri) },
                label = { Text(tri.libelle, maxLines = 1) },
                modifier = Modifier.testTag("tri-recherche-${tri.code}"),
            )
        }
    }
}
