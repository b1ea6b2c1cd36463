package fr.talraria.aceradios.ui.demarrage

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import fr.talraria.aceradios.coeur.EtatMyMusic
import fr.talraria.aceradios.mymusic.ClientMyMusic
import fr.talraria.aceradios.mymusic.DiffuseurAndroid
import fr.talraria.aceradios.mymusic.DiffuseurListes

/**
 * Question sur l'application compagne acé myMusic, qui peut jouer des
 * titres proposés par acé webRadio pendant les coupures.
 *
 * Trois états possibles du point de vue d'acé webRadio :
 * - acé myMusic absent : une musique libre de droits joue pendant les
 *   coupures, on pointe vers le site pour l'obtenir.
 * - présent mais permission non accordée : on la demande (runtime permission).
 * - présent et permission accordée : mode pleinement activé.
 */
@Composable
fun QuestionMyMusic() {
    val contexte: Context = LocalContext.current
    val listes: DiffuseurListes = DiffuseurAndroid(contexte)
    val client = ClientMyMusic(listes)

    // Computed once at first composition; remember keeps the value across recompositions, so it
    // changes only through the resume effect or the permission callback below.
    var etat by remember { mutableStateOf(client.etat()) }
    // Recalcul à chaque retour au premier plan : l'utilisateur a pu installer
    // acé myMusic ou révoquer l'autorisation entretemps.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { etat = client.etat() }

    // The granted flag is ignored: state is re-read from the client either way, so a refusal and
    // an acceptance update the screen through the same path.
    val demandePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _: Boolean -> etat = client.etat() }
    val navigateur = LocalUriHandler.current

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "ac\u00e9 myMusic est le lecteur de musique de la m\u00eame famille. Avec lui, quand une radio se coupe, vos propres titres prennent le relais, puis la radio revient en fondu.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // The test tag follows the enum name, e.g. SANS_ACCORD gives
        // "demarrage-mymusic-sans_accord"; renaming a constant changes the tag tests look for.
        Text(
            text = when (etat) {
                EtatMyMusic.ABSENT ->
                    "ac\u00e9 myMusic n'est pas install\u00e9 sur ce t\u00e9l\u00e9phone. Ce n'est pas obligatoire : sans lui, une musique libre de droits joue pendant les coupures."
                EtatMyMusic.SANS_ACCORD ->
                    "ac\u00e9 myMusic est install\u00e9. Autorisez ac\u00e9 webRadio \u00e0 lui envoyer des listes de titres (interpr\u00e8te et titre seulement, jamais de fichier) pour activer ce relais."
                EtatMyMusic.PRET ->
                    "C'est pr\u00eat : ac\u00e9 myMusic jouera vos titres pendant les coupures."
            },
            modifier = Modifier.testTag("demarrage-mymusic-${etat.name.lowercase()}"),
            style = MaterialTheme.typography.bodyMedium,
        )

        // Shown according to peutDemander rather than a comparison with SANS_ACCORD.
        if (etat.peutDemander) {
            Button(onClick = { demandePermission.launch("fr.talraria.acemymusic.permission.PROPOSER_LISTES") }) {
                Text("Autoriser ac\u00e9 webRadio")
            }
        }
        // The link is offered only when the app is absent.
        if (etat == EtatMyMusic.ABSENT) {
            OutlinedButton(onClick = { navigateur.openUri(PAGE_MYMUSIC) }) {
                Text("En savoir plus sur ac\u00e9 myMusic")
            }
        }
    }
}

const val PAGE_MYMUSIC = "https://apps.example/applications.php#mymusic"
