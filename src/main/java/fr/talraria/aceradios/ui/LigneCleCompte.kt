/*
 * Shows one service's account-key status as a line of text with a refresh button and, for some
 * statuses, a link to the site. The per-service key views and the site base are read from flows
 * collected with lifecycle awareness. The refresh work runs in the composition's coroutine scope.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.CleCompte
import fr.talraria.aceradios.coeur.ServiceCompte
import fr.talraria.aceradios.coeur.StatutCle
import fr.talraria.aceradios.donnees.VueCleCompte
import fr.talraria.aceradios.radios
import kotlinx.coroutines.launch

/** État de la clé de compte d'un service, avec le bouton d'actualisation et le lien vers le site. */
@Composable
fun LigneCleCompte(service: ServiceCompte) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    val vues by radios.clesCompte.vues.collectAsStateWithLifecycle()
    val base by radios.reglages.base.collectAsStateWithLifecycle()
    // A service with no entry yet falls back to a default view, so the row still renders before
    // any key has been checked.
    val vue = vues[service] ?: VueCleCompte()
    val maintenant = System.currentTimeMillis()
    val portee = rememberCoroutineScope()
    val liens = LocalUriHandler.current
    // The error colour is used only for a non-OK status with no masked key. When a masked key is
    // present, it is appended in parentheses and keeps the normal colour.
    val echec = vue.statut != null && vue.statut != StatutCle.OK && vue.masquee == null
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            CleCompte.message(service, vue.etat(), maintenant, site = base) +
                (vue.masquee?.let { " ($it)" } ?: ""),
            color = if (echec) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While a LIMITE status is still before prochainEssai, refresh stays disabled. The
            // clock is read once per composition, so the button re-enables only when the row
            // recomposes after that time.
            val limite = vue.statut == StatutCle.LIMITE && maintenant < vue.prochainEssai
            OutlinedButton(
                onClick = {
                    portee.launch {
                        // Only AUDD starts a refresh, passing true. Clicking for the other two
                        // services does nothing.
                        when (service) {
                            ServiceCompte.AUDD -> radios.audd.actualiserCompte(true)
                            ServiceCompte.DISCOGS, ServiceCompte.ACOUSTID -> Unit
                        }
                    }
                },
                enabled = !vue.enCours && !limite,
                modifier = Modifier.testTag("recuperer-${service.code}"),
            ) {
                Text(CleCompte.bouton(service))
            }
            if (vue.statut == StatutCle.AUCUNE || vue.statut == StatutCle.SANS_DROIT) {
                // runCatching swallows any exception thrown while opening the link, so a failed
                // launch leaves the row unchanged.
                TextButton(onClick = { runCatching { liens.openUri(CleCompte.lienAjout(base)) } }) {
                    Text(
                        if (vue.statut == StatutCle.AUCUNE) {
                            "l'ajouter sur le site ↗"
                        } else {
                            "Mon compte sur le site ↗"
                        },
                    )
                }
            }
        }
    }
}
