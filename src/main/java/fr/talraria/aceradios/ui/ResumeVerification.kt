/*
 * Shows the end-of-check summary as a bottom sheet: it reads the check list and its live state
 * from the depot, splits the checks into three groups by result, and lays them out in an adaptive
 * grid under a header with counts and actions. The header's computer button sets a saveable flag,
 * which the sheet reads after the ModalBottomSheet to open the computer dialog on top of it. That
 * dialog works out the address once, tries to render it as a QR bitmap through codeQr, and shows
 * only the text if encoding fails. Every group card is drawn by CarteResume.
 */
package fr.talraria.aceradios.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.EtatVerifications
import fr.talraria.aceradios.coeur.Resultat
import fr.talraria.aceradios.coeur.Verification
import fr.talraria.aceradios.donnees.DepotVerifications

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleResumeVerification(fermer: () -> Unit) {
	val contexte = LocalContext.current
	val verifications = contexte.getRadios().verifications
	val etat by verifications.etat.collectAsStateWithLifecycle()
	// rememberSaveable keeps the computer dialog open across configuration changes such as a
	// rotation, which a plain remember would lose.
	val ordinateur = rememberSaveable { mutableStateOf(false) }
	val liste = verifications.liste
	// The three filters split liste with no overlap: a check with no entry in etat.resultats, or
	// with any result other than OK or PROBLEME, falls into nonFaites. With liste [a, b, c] and
	// resultats {a: OK, b: PROBLEME}, this gives ok [a], problemes [b] and nonFaites [c], so the
	// three counts add up to liste.size.
	val problemes = liste.filter { etat.resultats[it.id] == Resultat.PROBLEME }
	val nonFaites = liste.filter {
		val resultat = etat.resultats[it.id]
		resultat != Resultat.OK && resultat != Resultat.PROBLEME
	}
	val ok = liste.filter { etat.resultats[it.id] == Resultat.OK }
	ModalBottomSheet(onDismissRequest = fermer) {
		LazyVerticalGrid(
			columns = GridCells.Adaptive(300.dp),
			modifier = Modifier.fillMaxWidth().testTag("resume-verification"),
			contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
			verticalArrangement = Arrangement.spacedBy(10.dp),
			horizontalArrangement = Arrangement.spacedBy(10.dp),
		) {
			// maxLineSpan makes the header fill a whole row, however many 300 dp columns fit on
			// the screen.
			item(span = { GridItemSpan(maxLineSpan) }) {
				ResumeEntete(
					verifications,
					ok,
					problemes,
					nonFaites,
					liste,
					contexte,
					ordinateur,
					fermer,
				)
			}
			// An empty group adds no grid item, so a run where every check is OK shows only the
			// header and the OK card.
			if (problemes.isNotEmpty()) {
				item { ResumeProblemes(problemes, etat) }
			}
			if (nonFaites.isNotEmpty()) {
				item { ResumeNonFaites(nonFaites) }
			}
			if (ok.isNotEmpty()) {
				item { ResumeOk(ok) }
			}
		}
	}
	if (ordinateur.value) {
		// Le dialogue se superpose au résumé : fermé à son tour, ce dernier reste affiché.
		DialogueOrdinateur(fermer = { ordinateur.value = false })
	}
}

@Composable
private fun CarteResume(titre: String, liste: List<Verification>, detail: (Verification) -> String?) {
	Card(modifier = Modifier.fillMaxWidth()) {
		Column(
			modifier = Modifier.padding(12.dp),
			verticalArrangement = Arrangement.spacedBy(6.dp),
		) {
			Text(
				text = "$titre (${liste.size})",
				style = MaterialTheme.typography.titleSmall,
				fontWeight = FontWeight.SemiBold,
			)
			for (verification in liste) {
				Column(verticalArrangement = Arrangement.Top) {
					Text(
						"[${verification.theme}] ${verification.faire}",
						style = MaterialTheme.typography.bodySmall,
					)
					// Only a non-null detail adds a second line, in the theme's error colour.
					detail(verification)?.let {
						Text(
							it,
							style = MaterialTheme.typography.bodySmall,
							color = MaterialTheme.colorScheme.error,
						)
					}
				}
			}
		}
	}
}

@Composable
fun DialogueOrdinateur(fermer: () -> Unit) {
	val contexte = LocalContext.current
	// L'adresse de la liste à ouvrir sur l'ordinateur.
	val adresse = remember { contexte.getRadios().verifications.adresseOrdinateur() }
	// Le QR de l'adresse, écrit avec ZXing.
	// Le QR est facultatif : en cas d'échec, seule l'adresse s'affiche.
	val qr = remember {
		// The 512 requested here is in pixels, for both sides. runCatching turns any encoding
		// exception into null, and the dialog then shows the address alone.
		runCatching { codeQr(adresse, 512) }.getOrNull()
	}
	DialogueChoix(
		titre = "Ouvrir sur l'ordinateur",
		fermer = fermer,
		choix = listOf(
			Choix(
				"Partager",
				action = {
					val envoi = Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, adresse)
					runCatching {
						// If no app can receive the share, runCatching swallows the failure and
						// nothing is shown. FLAG_ACTIVITY_NEW_TASK lets the chooser start even
						// when contexte is not an Activity.
						contexte.startActivity(
							Intent.createChooser(envoi, "Partager l'adresse").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
						)
					}
				},
			),
			Choix(
				"Copier",
				action = {
					contexte.getSystemService(ClipboardManager::class.java)
						?.setPrimaryClip(ClipData.newPlainText("Adresse", adresse))
					Toast.makeText(contexte, "Adresse copiée.", Toast.LENGTH_SHORT).show()
				},
			),
		),
		annuler = "Fermer",
	) {
		Column(
			modifier = Modifier.fillMaxWidth(),
			horizontalAlignment = Alignment.CenterHorizontally,
			verticalArrangement = Arrangement.spacedBy(8.dp),
		) {
			Text(
				"Scannez ce code ou recopiez l'adresse : la liste s'ouvre sur l'ordinateur, vous testez sur le téléphone.",
				style = MaterialTheme.typography.bodySmall,
			)
			qr?.let {
				// FilterQuality.None keeps the module edges hard when the bitmap is scaled to 220
				// dp, so a scanner still reads it.
				Image(
					bitmap = it,
					contentDescription = "QR code de l'adresse",
					modifier = Modifier.size(220.dp).testTag("ordinateur-qr"),
					filterQuality = FilterQuality.None,
				)
			}
			SelectionContainer { AdresseTexte(adresse) }
		}
	}
}

/**
 * The margin hint asks ZXing for a one-module quiet zone instead of its default wider border. The
 * size of the returned matrix is read back rather than assumed to equal taille.
 */
fun codeQr(texte: String, taille: Int): ImageBitmap {
	val matrice = QRCodeWriter().encode(
		texte,
		BarcodeFormat.QR_CODE,
		taille,
		taille,
		mapOf(EncodeHintType.MARGIN to 1),
	)
	// The pixels are filled row by row: x = indice % width and y = indice / width. With a width of
	// 512, indice 1025 gives x 1 and y 2. A set module becomes black and an unset one white.
	val pixels = IntArray(matrice.width * matrice.height) { indice ->
		val x = indice % matrice.width
		val y = indice / matrice.width
		if (matrice.get(x, y)) Color.BLACK else Color.WHITE
	}
	// createBitmap copies the colour array into an ARGB_8888 bitmap, and asImageBitmap wraps it
	// for Compose's Image.
	return Bitmap.createBitmap(pixels, matrice.width, matrice.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/** En-tête du résumé : les comptes, et le rapport à copier, partager ou ouvrir sur l'ordinateur. */
@Composable
private fun ResumeEntete(
	verifications: DepotVerifications,
	ok: List<Verification>,
	problemes: List<Verification>,
	nonFaites: List<Verification>,
	liste: List<Verification>,
	contexte: Context,
	ordinateur: MutableState<Boolean>,
	fermer: () -> Unit,
) {
	Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
		Text("Résumé de la vérification", style = MaterialTheme.typography.titleMedium)
		Text(
			"${ok.size} OK, ${problemes.size} problème(s), ${nonFaites.size} non faite(s) sur ${liste.size}.",
			modifier = Modifier.testTag("resume-comptes"),
			style = MaterialTheme.typography.bodyMedium,
		)
		FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
			// The report text is built by verifications.rapport() at the moment of the click. The
			// toast appears even when no clipboard service is returned.
			OutlinedButton(onClick = {
				contexte.getSystemService(ClipboardManager::class.java)
					?.setPrimaryClip(ClipData.newPlainText("Rapport", verifications.rapport()))
				Toast.makeText(contexte, "Rapport copié.", Toast.LENGTH_SHORT).show()
			}) { Text("Copier le rapport") }
			OutlinedButton(onClick = { ordinateur.value = true }) { Text("Sur l'ordinateur") }
			// quitter() runs before fermer(), so the depot ends the check before the sheet is
			// dismissed.
			TextButton(onClick = {
				verifications.quitter()
				fermer()
			}) { Text("Terminer") }
		}
	}
}

@Composable
private fun ResumeProblemes(problemes: List<Verification>, etat: EtatVerifications) =
	CarteResume("Problèmes", problemes) { etat.notes[it.id] }

@Composable
private fun ResumeNonFaites(nonFaites: List<Verification>) = CarteResume("Non faites", nonFaites) { null }

@Composable
private fun ResumeOk(ok: List<Verification>) = CarteResume("OK", ok) { null }

/** L'adresse à recopier sur l'ordinateur. */
@Composable
private fun AdresseTexte(adresse: String) {
	Text(adresse, modifier = Modifier.testTag("ordinateur-adresse"), style = MaterialTheme.typography.bodyMedium)
}
