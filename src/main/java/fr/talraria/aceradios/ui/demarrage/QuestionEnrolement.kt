/*
 * Shows the startup question about accounts: a short text on what an account brings, a button that
 * reveals or hides a longer explanation, and a closing note on what the app does without an
 * account. The only state is the expanded flag. The button flips it, and the flag decides both the
 * button label and whether the long text is composed.
 */
package fr.talraria.aceradios.ui.demarrage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * La question de démarrage sur le compte : ce qu'il apporte, avec une explication
 * détaillée que l'on peut déplier.
 */
@Composable
internal fun QuestionEnrolement() {
    // rememberSaveable keeps the flag across configuration changes such as rotation, so an opened
    // explanation stays open. It starts folded.
    var etendu by rememberSaveable { mutableStateOf(false) }

    // The vertical scroll keeps the unfolded text reachable when the column is taller than the
    // screen.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Avec un compte, vos favoris, vos titres aimés et vos podcasts suivis se retrouvent sur vos autres appareils.",
            modifier = Modifier.testTag("demarrage-enrolement-texte"),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(
            onClick = { etendu = !etendu },
            modifier = Modifier.testTag("demarrage-en-savoir-plus"),
        ) {
            Text(
                if (etendu) "Masquer" else "En savoir plus",
            )
        }
        // This text is composed only while the flag is true. The tag
        // demarrage-en-savoir-plus-texte is therefore in the tree only after an odd number of
        // touches on the button.
        if (etendu) {
            Text(
                text = "Un compte relie vos appareils : il synchronise vos favoris, vos titres aimés, vos podcasts suivis et vos réglages. Écouter n'exige jamais de compte. Le suivi d'un appareil à l'autre pourra devenir un abonnement ; l'offre n'est pas ouverte et vous serez prévenu avant tout changement. On ne fait jamais payer l'accès à un podcast.",
                modifier = Modifier.testTag("demarrage-en-savoir-plus-texte"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Unlike the longer explanation, this note is shown whatever the flag.
        Text(
            text = "Sans compte, l'application ne fait que lire : rien n'est envoyé au site. Vous pouvez relier vos appareils plus tard, dans Réglages › Appareil.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
