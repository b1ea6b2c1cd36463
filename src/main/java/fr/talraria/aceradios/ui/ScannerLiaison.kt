/*
 * Turns a button into a QR scan that reads a pairing link. Pressing the button starts the
 * journeyapps scanner for QR codes only. The scanned text is passed to LienEnrolement.lire, and
 * only the code from a link it can read reaches the callback.
 */
package fr.talraria.aceradios.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import fr.talraria.aceradios.coeur.LienEnrolement

/**
 * Bouton de scan : ouvre la caméra (lib journeyapps) et transmet à [surCode]
 * le code lu dans un QR de liaison.
 */
@Composable
fun ScannerLiaison(surCode: (String) -> Unit) {
    // A cancelled scan has null contents, and text with no readable link or code is dropped
    // without calling surCode.
    val lanceur = rememberLauncherForActivityResult(ScanContract()) { resultat ->
        resultat.contents?.let { contenu ->
            LienEnrolement.lire(contenu)?.code?.let(surCode)
        }
    }
    // The scan has no beep and its orientation is not locked, and the test tag lets UI tests find
    // the button.
    OutlinedButton(
        onClick = {
            lanceur.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
                    .setPrompt("Visez le QR affiché par un appareil déjà relié"),
            )
        },
        modifier = Modifier.testTag("scanner-liaison"),
    ) { Text("Scanner un QR") }
}
