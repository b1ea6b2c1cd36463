package fr.talraria.aceradios.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Station
import java.time.LocalDate

/** Titre de l'écran des titres précédents : le nom de la station. */
@Composable
fun TitreEcranTitresPrecedents(s: Station) {
    Text("Titres précédents · ${s.nom}", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Choix des jours proposés (le jour affiché est coché), sur une rangée qui défile.
 * [choisir] reçoit le jour touché.
 */
@Composable
fun BarreJours(
    aujourdhui: LocalDate,
    jour: LocalDate,
    jours: List<LocalDate>,
    choisir: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()).testTag("barre-jours"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (j in jours) {
            FilterChip(
                selected = j == jour,
                onClick = { choisir(j) },
                label = { Text(PlaylistJour.libelle(j, aujourdhui)) },
            )
        }
    }
}

/**
 * En-tête de la liste des titres précédents : le choix du jour ([changerJour] reçoit le jour en
 * ISO, `null` pour aujourd'hui) puis le champ de filtre.
 */
@Composable
fun FiltreTitresPrecedents(
    jour: EtatPlaylistJour,
    filtre: String,
    changerJour: (String?) -> Unit,
    changerFiltre: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        BarreJours(
            aujourdhui = jour.aujourdhui,
            jour = jour.jour,
            jours = jour.jours,
            choisir = { d -> changerJour(if (d == jour.aujourdhui) null else d.toString()) },
        )
        OutlinedTextField(
            value = filtre,
            onValueChange = changerFiltre,
            label = { Text("Filtrer (artiste, titre)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("filtre-titres-precedents"),
        )
    }
}
