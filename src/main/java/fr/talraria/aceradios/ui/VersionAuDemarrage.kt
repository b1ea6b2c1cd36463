/*
 * Shows the version label for three seconds when the screen first composes, with a beta suffix on
 * the BETA channel.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.CanalVersion
import kotlinx.coroutines.delay

/** La version installée, montrée quelques secondes au lancement ; le canal bêta est signalé. */
@Composable
fun VersionAuDemarrage(canal: CanalVersion?) {
    // rememberSaveable keeps a hidden label hidden across configuration changes; if one comes
    // before the delay ends, the effect restarts and waits the full three seconds again.
    var visible by rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        delay(3_000)
        visible = false
    }
    if (visible) {
        // A null canal gets no suffix.
        Text(
            "2026.12.01.3" + if (canal == CanalVersion.BETA) " (bêta)" else "",
            modifier = Modifier.padding(8.dp).testTag("version-demarrage"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
