/*
 * Two Compose settings cards read their state from flows on the app object and write changes back
 * through its settings setters. The cover cache card shows the space used against the chosen
 * maximum. Picking a size stores the new limit and prunes the cache on the IO dispatcher, and the
 * empty button prunes to zero. The track card toggles direct opening and picks an OuvrirAvec mode.
 * In APPLI mode it lists the apps that answer a watch link, as returned by applisMorceau: other
 * packages only, one entry per package, sorted by label.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.OuvrirAvec
import fr.talraria.aceradios.coeur.YouTubeMusic
import fr.talraria.aceradios.getRadios
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/** Carte de réglages du cache des pochettes : place occupée, taille max et vidage. */
@Composable
fun CarteCachePochettes() {
    val app = LocalContext.current.getRadios()
    // occupe is a byte count, so the text divides it by 1024 × 1024. For example, 52,428,800 bytes
    // shows as "50,0" because Locale.FRANCE uses a decimal comma.
    val occupe by app.jaquettes.occupe.collectAsStateWithLifecycle()
    // maxMo is in megabytes and is compared directly with the entries of tailles, so a stored
    // value that is not in the list leaves no segment selected.
    val maxMo by app.reglages.cachePochettesMo.collectAsStateWithLifecycle()
    // Prunes launched in this scope are tied to the card's composition and are cancelled if the
    // card leaves the screen.
    val portee = rememberCoroutineScope()
    Carte("Cache des pochettes") {
        Text(
            "Occupé : ${"%.1f".format(Locale.FRANCE, occupe / (1024.0 * 1024.0))} " +
                    "Mo sur $maxMo Mo",
            modifier = Modifier.testTag("cache-pochettes-occupe"),
        )
        // Tailles proposées pour le cache des pochettes, en Mo.
        val tailles = listOf(50, 100, 200, 500)
        SingleChoiceSegmentedButtonRow {
            for (taille in tailles) {
                // The sizes are distinct, so indexOf gives the loop position, and only the first
                // and last segments get the rounded outer corners.
                SegmentedButton(
                    selected = maxMo == taille,
                    onClick = {
                        app.reglages.changerCachePochettesMo(taille)
                        // Les plus anciennes pochettes partent tout de suite
                        // si le cache venait d'être réduit.
                        portee.launch(Dispatchers.IO) {
                            // The limit in megabytes is converted to bytes as a Long; choosing 200
                            // passes 209,715,200.
                            app.jaquettes.elaguer(
                                taille.toLong() * 1024L * 1024L,
                            )
                        }
                    },
                    shape = SegmentedButtonDefaults.itemShape(
                        index = tailles.indexOf(taille),
                        count = tailles.size,
                    ),
                ) {
                    Text("$taille Mo")
                }
            }
        }
        OutlinedButton(
            onClick = {
                portee.launch(Dispatchers.IO) {
                    // A zero-byte limit prunes every entry, while the stored maximum stays
                    // unchanged.
                    app.jaquettes.elaguer(0)
                }
            },
        ) { Text("Vider maintenant") }
        Text(
            "Pochettes (Cover Art Archive, radio, base acé) et logos des stations, " +
                    "réduits à 600 px. Une pochette décidée n'est plus jamais redemandée ; " +
                    "les autres images sont revérifiées au plus une fois par jour " +
                    "(ETag, Last-Modified), sinon gardées 30 jours (7 pour les logos) ; " +
                    "hors ligne, la copie est affichée. Les plus anciennes partent " +
                    "quand le cache est plein.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Settings card for how a track link is opened: direct or through the choice sheet, the opening
 * mode and, in APPLI mode, the fixed app.
 */
@Composable
fun CarteMorceaux() {
    val context = LocalContext.current
    val reglages = context.getRadios().reglages
    val ouvrirAvec by reglages.ouvrirAvec.collectAsStateWithLifecycle()
    // When true, the choice sheet is skipped.
    val ouvrirDirect by reglages.ouvrirDirect.collectAsStateWithLifecycle()
    Carte("Ouvrir les morceaux") {
        Interrupteur(
            libelle = "Ouvrir le morceau directement, sans la feuille de choix",
            valeur = ouvrirDirect,
            changer = { reglages.changerOuvrirDirect(it) },
        )
        Text(
            "Par défaut, « Ouvrir le morceau ↗ » montre « Ouvrir », « Rechercher " +
                    "dans NewPipe » et « Ouvrir avec… ». L'application n'ouvre que des " +
                    "liens : le lien exact d'un titre aimé s'il est connu, sinon la " +
                    "recherche.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("Ouvrir avec", style = MaterialTheme.typography.bodyMedium)
        for (choix in OuvrirAvec.entries) {
            // The whole row is selectable, so tapping the label selects the mode as well as the
            // radio button does.
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = ouvrirAvec == choix,
                        onClick = { reglages.changerOuvrirAvec(choix) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button repeats the row's click action so a tap on it behaves the same.
                RadioButton(
                    selected = ouvrirAvec == choix,
                    onClick = { reglages.changerOuvrirAvec(choix) },
                )
                Text(choix.libelle)
            }
        }
        // The list of apps is built and shown only while the APPLI mode is selected.
        if (ouvrirAvec == OuvrirAvec.APPLI) {
            val appliFixe by reglages.appliFixe.collectAsStateWithLifecycle()
            // The package query runs once each time this block enters composition, not on every
            // recomposition. Apps installed while the block stays visible appear only after
            // leaving APPLI mode and selecting it again.
            val applis = remember { applisMorceau(context) }
            // An empty list means no package other than this one resolved the watch link.
            if (applis.isEmpty()) {
                Text(
                    "Aucune application installée n'ouvre ces liens : le sélecteur " +
                            "sera proposé.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // paquet is the package name stored as appliFixe, and nom is the label shown to the
            // user.
            for ((paquet, nom) in applis) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 24.dp)
                        .selectable(
                            selected = appliFixe == paquet,
                            onClick = { reglages.changerAppliFixe(paquet) },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = appliFixe == paquet,
                        onClick = { reglages.changerAppliFixe(paquet) },
                    )
                    Text(nom)
                }
            }
        }
        // This closing note is shown whatever mode is chosen.
        Text(
            "Le sélecteur d'Android propose toutes les applications installées " +
                    "qui ouvrent ces liens (NewPipe, LibreTube, YouTube…). Si " +
                    "l'application choisie ne sait plus ouvrir un lien, le " +
                    "sélecteur revient.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Les applications, hors celle-ci, qui ouvrent le lien d'un morceau : (paquet, nom), par nom. */
fun applisMorceau(ctx: Context): List<Pair<String, String>> =
    ctx.packageManager.queryIntentActivities(
        Intent(Intent.ACTION_VIEW, Uri.parse(YouTubeMusic.urlWatch("00000000000"))),
        PackageManager.MATCH_ALL,
    ).map { it.activityInfo.packageName to it.loadLabel(ctx.packageManager).toString() }
        .filter { it.first != ctx.packageName }.distinctBy { it.first }.sortedBy { it.second }
