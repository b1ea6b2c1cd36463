package fr.talraria.aceradios.ui.emissions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.InstantPartage
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.codeQr

/**
 * Feuille de l'instant : le partager (lien, copie du lien, QR code) quand il a
 * un lien, ou le retenir dans « Mes instants », avec une note.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuillePartageInstant(i: InstantCourant, fermer: () -> Unit) {
    // Read once during composition so the click lambdas below can hand this context to partager
    // and copier, which run outside composition.
    val context = LocalContext.current
    // Whether the QR code is shown. It starts hidden each time the sheet enters composition and is
    // flipped by the third button.
    var qr by remember { mutableStateOf(false) }
    // A swipe or a tap outside the sheet calls fermer. The caller has to drop this composable for
    // the sheet to actually go away.
    ModalBottomSheet(onDismissRequest = fermer) {
        // The content scrolls so the 220 dp QR image and the note field stay reachable on short
        // screens. navigationBarsPadding keeps the last buttons above the system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
                .testTag("feuille-instant"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Partager cet instant", style = MaterialTheme.typography.titleLarge)
            Text(i.titre, style = MaterialTheme.typography.titleSmall)
            ResumeMoment(i)

            // Share, copy and QR need a link, so they appear only when lien is non-null. In that
            // branch lien is passed on as a non-null String.
            if (i.lien != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sharing launches the chooser and then closes the sheet. Copying and the QR
                    // toggle leave the sheet open.
                    Button(
                        onClick = {
                            partager(context, i)
                            fermer()
                        },
                        modifier = Modifier.testTag("instant-partager"),
                    ) {
                        Icon(Icons.Default.Share, null)
                        Text("Partager", Modifier.padding(start = 8.dp))
                    }
                    OutlinedButton(
                        onClick = { copier(context, i.lien) },
                        modifier = Modifier.testTag("instant-copier"),
                    ) {
                        Icon(Icons.Default.ContentCopy, null)
                        Text("Copier le lien", Modifier.padding(start = 8.dp))
                    }
                    OutlinedButton(
                        onClick = { qr = !qr },
                        modifier = Modifier.testTag("instant-qr"),
                    ) {
                        Text(if (qr) "Masquer le QR code" else "QR code")
                    }
                }
                // The QR image sits under the button row and is composed only while the toggle is
                // on.
                if (qr) CodeQrInstant(i.lien)
            } else {
                Text(
                    "Cet épisode ne vient pas du catalogue du site : il n'a pas de lien à partager. Vous pouvez le retenir pour vous.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("instant-sans-lien"),
                )
            }

            // Saving is offered in both branches, so an episode without a link can still be kept.
            RetenirInstant(i, fermer)
        }
    }
}

/** Le moment trouvé, en clair, avec ce que ses amis verront d'après. */
@Composable
private fun ResumeMoment(courant: InstantCourant) {
    val repere = courant.repere
    // The margin depends on exactness and the two durations from the current instant. It may be
    // null, and the text below then omits the ad estimate.
    val marge = InstantPartage.margeMs(repere.exact, courant.fichierMs, courant.annonceeMs)
    // An inexact landmark gets the "Environ " prefix before the formatted time. An exact one shows
    // the time alone.
    Text(
        (if (repere.exact) "" else "Environ ") + InstantPartage.libelleMoment(repere.tMs),
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.testTag("instant-moment"),
    )
    // For an inexact landmark, the ad clause is added only for a non-null margin of at least 2,000
    // ms. For example, a margin of 1,500 ms ends the sentence at "avant.", while 12,000 ms appends
    // libelleMoment(12000) in parentheses.
    Text(
        if (repere.exact)
            "Moment du contenu, sans les pubs : retrouvé exactement dans la copie de votre ami."
        else
            "Les pubs insérées changent d'une copie à l'autre et celles de ce fichier ne sont pas prouvées : l'arrivée se fera environ 5 s avant" +
                (if (marge != null && marge >= 2_000) " (jusqu'à ${InstantPartage.libelleMoment(marge)} de pubs dans votre copie)." else "."),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Le QR code du lien de l'instant ; rien n'est affiché s'il ne peut être produit. */
@Composable
private fun CodeQrInstant(lien: String) {
    // Keyed on lien, so the bitmap is rebuilt only when the link changes. runCatching turns any
    // exception from codeQr into null.
    val bitmap = remember(lien) { runCatching { codeQr(lien, 512) }.getOrNull() }
    // With no bitmap the composable emits nothing, leaving only the toggle button's label changed.
    if (bitmap == null) return
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = "QR code du lien de cet instant",
            modifier = Modifier
                .size(220.dp)
                .testTag("instant-qr-image"),
            filterQuality = FilterQuality.None,
        )
    }
}

@Composable
private fun RetenirInstant(courant: InstantCourant, fermer: () -> Unit) {
    // The app object comes from the context's radios extension. Its instants store receives the
    // saved instant.
    val app = LocalContext.current.radios
    val context = LocalContext.current
    // The note starts empty for each composition of the sheet. onValueChange keeps only the first
    // 80 characters of any input, pasted text included.
    var note by remember { mutableStateOf("") }
    OutlinedTextField(
        value = note,
        onValueChange = { note = it.take(80) },
        label = { Text("Une note (facultative)") },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("instant-note"),
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Saves the instant's fields exactly as held by courant, with the note even when it is
        // empty. It then shows a confirmation and closes the sheet.
        OutlinedButton(
            onClick = {
                app.instants.retenir(
                    courant.episode,
                    courant.emission,
                    courant.titre,
                    courant.repere.tMs,
                    courant.repere.exact,
                    courant.fichierMs,
                    courant.annonceeMs,
                    note,
                )
                Toast.makeText(context, "Instant retenu dans « Mes instants ».", Toast.LENGTH_SHORT).show()
                fermer()
            },
            modifier = Modifier.testTag("instant-retenir"),
        ) {
            Icon(Icons.Default.Bookmark, null)
            Text("Mes instants", Modifier.padding(start = 8.dp))
        }
        // Closes the sheet first, then navigates to the instants screen.
        TextButton(
            onClick = {
                fermer()
                Navigation.ouvrir(Destination.de(Ecran.INSTANTS))
            },
            modifier = Modifier.testTag("instant-mes-instants"),
        ) {
            Text("Voir mes instants")
        }
    }
}

/** Passe par la feuille de partage système. */
private fun partager(context: Context, courant: InstantCourant) {
    // partager is called only from the branch where lien is non-null, so the empty-string fallback
    // is not reached from this sheet.
    val texte = InstantPartage.textePartage(courant.titre, courant.repere, courant.lien ?: "")
    // A plain-text send carrying the formatted share text, with the title as subject.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, texte)
        .putExtra(Intent.EXTRA_SUBJECT, courant.titre)
    // Any exception from startActivity is discarded, and the caller then closes the sheet anyway.
    // FLAG_ACTIVITY_NEW_TASK allows starting the chooser from a context that is not an Activity.
    runCatching {
        context.startActivity(
            Intent.createChooser(intent, "Partager cet instant")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

private fun copier(context: Context, lien: String) {
    // getSystemService may return null. The safe call then skips setting the clip.
    val gestionnaire = context.getSystemService(ClipboardManager::class.java)
    gestionnaire?.setPrimaryClip(ClipData.newPlainText("Lien de l'instant", lien))
    // The toast is shown whether or not a clipboard manager was obtained.
    Toast.makeText(context, "Lien copié.", Toast.LENGTH_SHORT).show()
}
