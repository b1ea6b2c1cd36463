package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Resultat
import fr.talraria.aceradios.getRadios

/** Le bandeau n'est là que pendant la vérification guidée. */
@Composable
fun bandeauVerificationVisible(): Boolean =
    LocalContext.current.getRadios().verifications.etat.collectAsStateWithLifecycle().value.guide

/**
 * Bandeau du guide de vérification, au-dessus de l'écran : le point en cours et ses réponses,
 * puis, une fois au bout, le résumé. Il prend à sa charge la marge de la barre d'état.
 */
@Composable
fun BandeauVerification() {
    val verifications = LocalContext.current.getRadios().verifications
    val etat by verifications.etat.collectAsStateWithLifecycle()
    var resume by rememberSaveable { mutableStateOf(false) }
    if (resume) FeuilleResumeVerification(fermer = { resume = false })
    if (!etat.guide) return
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth().testTag("bandeau-verification"),
    ) {
        Column(
            Modifier.windowInsetsPadding(WindowInsets.statusBars).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val point = verifications.liste.find { it.id == etat.courante }
            Text(
                if (etat.termine) "Vérifications terminées" else
                    "Vérification ${etat.position + 1}/${etat.ordre.size}" + (point?.let { " — ${it.theme}" } ?: ""),
                style = MaterialTheme.typography.titleSmall,
            )
            if (!etat.replie && point != null) {
                Text(point.faire, style = MaterialTheme.typography.bodyMedium)
                Text("Attendu : ${point.attendu}", style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (etat.termine) {
                    OutlinedButton(onClick = { resume = true }) { Text("Résumé") }
                } else if (!etat.replie) {
                    OutlinedButton(onClick = { verifications.repondre(Resultat.OK) }, Modifier.testTag("verification-ok")) { Text("OK") }
                    OutlinedButton(onClick = { verifications.repondre(Resultat.PROBLEME) }) { Text("Problème") }
                    OutlinedButton(onClick = { verifications.repondre(Resultat.NON_FAIT) }) { Text("Pas fait") }
                    if (etat.position > 0) TextButton(onClick = verifications::precedente) { Text("Précédente") }
                }
                TextButton(onClick = { verifications.replier(!etat.replie) }) {
                    Text(if (etat.replie) "Déplier" else "Replier")
                }
                TextButton(onClick = verifications::quitter, Modifier.testTag("verification-quitter")) { Text("Quitter") }
            }
        }
    }
}
