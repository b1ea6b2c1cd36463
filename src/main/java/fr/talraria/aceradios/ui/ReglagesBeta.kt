/*
 * Builds the beta part of the settings screen from three view-model flows: the beta opt-in, the
 * update channel and the site base URL. It shows the installed version with its channel, a switch
 * that passes the choice to the update model, two explanations, and a link to the site's
 * Applications page.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.BuildConfig
import fr.talraria.aceradios.coeur.CanalBeta
import fr.talraria.aceradios.coeur.CanalVersion

@Composable
fun ReceptionBeta(modele: RadiosViewModel) {
    val beta by modele.miseAJour.beta.collectAsStateWithLifecycle()
    // Collected so that the link at the bottom always uses the current site root.
    val base by modele.base.collectAsStateWithLifecycle()
    // En bêta, la version installée s'affiche avec son canal dans les réglages.
    val canal by modele.miseAJour.canal.collectAsStateWithLifecycle()
    val lien = LocalUriHandler.current
    if (canal == CanalVersion.BETA) {
        // The "-debug" suffix is removed before the channel is added, so debug and release builds
        // show the same label. CanalBeta does the formatting itself.
        val version = CanalBeta.versionAvecCanal(
            BuildConfig.VERSION_NAME.removeSuffix("-debug"),
            canal,
        )
        Text(
            text = version,
            modifier = Modifier.testTag("version-beta-reglages"),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // The switch reflects miseAJour.beta. Toggling it only forwards the new value, and the switch
    // changes once that flow emits it back.
    Interrupteur("Recevoir les versions bêta", beta) { rejoindre ->
        modele.miseAJour.changerBeta(rejoindre)
    }
    Text(
        text = "Reçoit aussi les versions bêta : plus récentes mais pas encore éprouvées, " +
            "elles peuvent contenir des défauts. La page Applications du site dit ce que " +
            "chacune change, ce qui n'est pas éprouvé et comment revenir. Une version " +
            "bêta devient stable sans changer : le même fichier, une fois éprouvé.",
        modifier = Modifier.testTag("explication-beta"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        text = "Décocher la case n'installe rien de plus ancien : Android refuse " +
            "d'installer une version plus ancienne par-dessus une plus récente. " +
            "Pour revenir à une version stable plus ancienne, il faut désinstaller " +
            "l'application, donc perdre ses données locales (exportez-les avant) ; " +
            "sinon, attendez la prochaine version stable, qui relit les données de la " +
            "bêta (elle est construite depuis le même code).",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Lien vers la page Applications du site ; un échec d'ouverture est ignoré.
    TextButton(onClick = {
        runCatching {
            // trimEnd('/') keeps a single slash even when base ends with one or more. runCatching
            // swallows any exception from openUri.
            lien.openUri(base.trimEnd('/') + "/applications.php")
        }
    }) { Text("Tester avant les autres — page Applications") }
}
