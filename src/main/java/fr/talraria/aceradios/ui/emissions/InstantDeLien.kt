/*
 * Turns positional opening parameters into a shared moment and offers a button that plays an
 * emission from that moment. The LienInstant that instantDeParametre returns is the kind of value
 * BoutonEcouterInstant takes. The button starts playback in a coroutine, shows the position
 * reached, then closes.
 */
package fr.talraria.aceradios.ui.emissions

import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.InstantPartage
import fr.talraria.aceradios.coeur.emissions.LienInstant
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.ui.LocalTelecommande
import kotlinx.coroutines.launch

/** Instant partagé extrait des paramètres d'ouverture (au moins quatre attendus). */
fun instantDeParametre(p: List<String>): LienInstant? {
    // Index 0 is ignored and indices 1 to 3 are required, so a shorter list returns null without
    // parsing.
    if (p.size < 4) return null
    return InstantPartage.lireLien(mapOf(
        "e" to p[1], "t" to p[2], "x" to p[3],
        "f" to (if (4 < p.size) p[4] else ""),
        "a" to (if (5 < p.size) p[5] else "")))
}

/**
 * Bouton qui lance l'émission à l'instant partagé, affiche la position obtenue
 * puis ferme. Rien n'est affiché sans télécommande.
 */
@Composable
fun BoutonEcouterInstant(
    e: Emission,
    episode: String,
    lien: LienInstant,
    fermer: () -> Unit
) {
    val contexte = LocalContext.current
    // Without a remote the composable returns early and emits nothing.
    val telecommande = LocalTelecommande.current ?: return
    val scope = rememberCoroutineScope()
    val libelle = (if (lien.exact) "" else "environ ") + InstantPartage.libelleMoment(lien.tMs)
    // The lambda is rebuilt only when one of these keys changes.
    val ecouter = remember(scope, contexte, telecommande, e, episode, lien, fermer) {
        {
            scope.launch {
                val radios = getRadios(contexte)
                val position = ecouterInstant(telecommande, radios, e, episode, lien.tMs, lien.exact)
                Toast.makeText(contexte, position.libelle(), Toast.LENGTH_LONG).show()
                // Runs only after ecouterInstant returns and the toast is shown.
                fermer()
            }
            // Returning Unit discards the launched Job, so the lambda fits onClick's () -> Unit.
            Unit
        }
    }
    Button(onClick = ecouter, modifier = Modifier.testTag("instant-ecouter-ce-moment")) {
        Text("▶ Écouter à ce moment ($libelle)")
    }
}
