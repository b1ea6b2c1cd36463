package fr.talraria.aceradios.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.ExportAimes
import fr.talraria.aceradios.coeur.ResultatPartage
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TitreAime
import java.io.File

/**
 * Écran « Mes titres aimés » : la liste des titres aimés (les plus récents d'abord), où le cœur
 * retire un titre et le clic ouvre sa fiche, puis l'onglet « Sur nos radios » ; « Partager »
 * envoie la liste (texte et CSV) quand elle n'est pas vide.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranAimes(modele: RadiosViewModel, messages: SnackbarHostState, telecommande: Telecommande, retour: () -> Unit) {
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    val contexte = LocalContext.current
    var onglet by rememberSaveable { mutableIntStateOf(0) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mes titres aimés (${aimes.size})") },
                navigationIcon = { BoutonRetourEcran(retour) },
                actions = {
                    if (aimes.isNotEmpty()) TextButton(onClick = { partagerAimes(contexte, aimes) }) { Text("Partager") }
                },
            )
        },
        snackbarHost = { SnackbarHost(messages) },
    ) { marges ->
        Column(Modifier.padding(marges).fillMaxSize().testTag("ecran-aimes")) {
            PrimaryTabRow(selectedTabIndex = onglet) {
                Tab(selected = onglet == 0, onClick = { onglet = 0 }, text = { Text("Mes titres") })
                Tab(selected = onglet == 1, onClick = { onglet = 1 }, text = { Text("Sur nos radios") })
            }
            if (onglet == 1) {
                OngletSurNosRadios(aimes, telecommande)
            } else if (aimes.isEmpty()) {
                Text(
                    "Aucun titre aimé : touchez ♥ sur un titre pour le retrouver ici.",
                    Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                val tries = aimes.sortedByDescending { it.le }
                LazyColumn(Modifier.fillMaxSize().testTag("liste-aimes")) {
                    items(tries.size, key = { tries[it].cle }) { i ->
                        val t = tries[i]
                        CarteTitre(
                            t.artiste, t.titre, Modifier.padding(horizontal = 12.dp, vertical = 3.dp),
                            pochette = t.jaquette,
                            sousTitre = "${t.artiste} · ${t.stationNom}",
                            aime = true,
                            surAime = { modele.retirerAime(t.cle) },
                            videoId = t.youtube,
                            surClic = { Navigation.ouvrir(Destination.ficheTitre(t.artiste, t.titre)) },
                            infos = DemandeInfos(t.artiste, t.titre, t.stationId, t.jaquette),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Partage « Mes titres aimés » ([ExportAimes]) : la liste lisible en texte, avec son sujet, et le
 * CSV en pièce jointe, écrit dans le cache « partage » et donné par le FileProvider.
 */
private fun partagerAimes(ctx: Context, aimes: List<TitreAime>) {
    val fichier = File(File(ctx.cacheDir, "partage").apply { mkdirs() }, "titres-aimes.csv")
    fichier.writeText(ExportAimes.csv(aimes))
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fichiers", fichier)
    val envoi = Intent(Intent.ACTION_SEND).setType("text/csv")
        .putExtra(Intent.EXTRA_SUBJECT, ExportAimes.SUJET)
        .putExtra(Intent.EXTRA_TEXT, ExportAimes.texte(aimes))
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    envoi.clipData = ClipData.newRawUri(fichier.name, uri)
    lancer(ctx, Intent.createChooser(envoi, "Partager mes titres aimés"))
}

/** Ligne du titre en cours dans le choix du partage : y relie le lien [id]. */
@Composable
fun TitreCourantItem(modele: RadiosViewModel, id: String, t: Titre) {
    ListItem(
        overlineContent = { Text("En cours") },
        headlineContent = { Text(t.titre, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(t.artiste, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable { modele.associerLien(id, null) }.testTag("partage-en-cours"),
    )
}

/** Ligne d'un titre aimé dans le choix du partage : y relie le lien [id]. */
@Composable
fun LigneTitreAime(aimes: List<TitreAime>, modele: RadiosViewModel, id: String, i: Int) {
    val t = aimes[i]
    ListItem(
        headlineContent = { Text(t.titre, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(t.artiste, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.clickable { modele.associerLien(id, t) },
    )
}

/** Le texte reçu par le partage, tel quel. */
@Composable
fun TexteBrut(r: ResultatPartage) = Text(r.brut, style = MaterialTheme.typography.bodySmall)
