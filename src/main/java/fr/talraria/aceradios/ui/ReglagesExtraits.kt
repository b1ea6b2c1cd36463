/*
 * Shows the settings card for clips of unidentified tracks: a keep toggle, two quota sliders, how
 * many clips are on the device and their size, and a button that erases them all. It collects the
 * settings and the clip list from app.extraits as lifecycle-aware state, so the card redraws
 * whenever either flow emits. Changes go back through changerGarder and changerQuota. Slider
 * positions are held in local state and only saved when a drag ends. Erasing needs a confirmation
 * dialog, driven by a local flag.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.extraits.IndexExtraits
import fr.talraria.aceradios.coeur.extraits.QuotaExtraits
import fr.talraria.aceradios.getRadios
import kotlin.math.roundToInt

/**
 * Réglages des extraits des titres inconnus : le réglage « garder », le
 * quota (curseurs par paliers de 10 Mo et de 20 extraits, au moins les
 * minima de [QuotaExtraits]), l'état sur ce téléphone, et l'effacement.
 */
@Composable
fun CarteExtraits() {
    val context = LocalContext.current
    val app = context.getRadios()
    val reglages by app.extraits.reglages.collectAsStateWithLifecycle()
    val liste by app.extraits.liste.collectAsStateWithLifecycle()
    var confirmerEffacement by remember { mutableStateOf(false) }

    Carte("Extraits des titres inconnus") {
        Text(
            text = "Pendant l'écoute, quand le titre est inconnu (code NRJ non " +
                "traduit, ou aucun titre), l'appli garde un extrait de 30 s du " +
                "morceau, pris après la pub et le début du morceau. Il reste " +
                "sur ce téléphone et n'est jamais envoyé au site ; seul le " +
                "titre que vous validez part, avec le code. Il est effacé dès " +
                "que son titre est connu ; les plus anciens sont effacés au-" +
                "delà du quota.",
            style = MaterialTheme.typography.bodySmall,
        )
        Interrupteur(
            libelle = "Garder les extraits des titres inconnus",
            valeur = reglages.garder,
            changer = { app.extraits.changerGarder(it) },
        )
        // Valeurs locales des curseurs, reprises des réglages quand ils
        // changent ; enregistrées au relâchement d'un curseur.
        var quotaMo by remember(reglages) {
            // Integer division turns the stored byte count into whole mebibytes and drops any
            // remainder, so 150 MiB plus a few bytes shows as 150.
            mutableIntStateOf((reglages.quota.octets / (1024 * 1024)).toInt())
        }
        // Keying remember on reglages resets both local values whenever new settings arrive, which
        // discards any unsaved drag position.
        var quotaNombre by remember(reglages) {
            mutableIntStateOf(reglages.quota.nombre)
        }
        Text(
            text = "Quota : $quotaMo Mo, $quotaNombre extraits au plus",
            style = MaterialTheme.typography.labelLarge,
        )
        Slider(
            value = quotaMo.toFloat(),
            onValueChange = {
                quotaMo = ((it / 10).roundToInt() * 10) // Mo, par paliers de 10
                    .coerceAtLeast(QuotaExtraits.MO_POSSIBLES.first)
            },
            valueRange = QuotaExtraits.MO_POSSIBLES.first.toFloat()..200f,
            onValueChangeFinished = {
                app.extraits.changerQuota(quotaMo, quotaNombre)
            },
        )
        Slider(
            value = quotaNombre.toFloat(),
            onValueChange = {
                quotaNombre = ((it / 20).roundToInt() * 20) // extraits, par 20
                    .coerceAtLeast(QuotaExtraits.NOMBRE_POSSIBLES.first)
            },
            valueRange = QuotaExtraits.NOMBRE_POSSIBLES.first.toFloat()..500f,
            onValueChangeFinished = {
                app.extraits.changerQuota(quotaMo, quotaNombre)
            },
        )
        Text(
            text = "Sur ce téléphone : ${liste.size} extrait" +
                "${if (liste.size > 1) "s" else ""}, " +
                mo(IndexExtraits.taille(liste)),
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(
            onClick = { confirmerEffacement = true },
            modifier = Modifier.testTag("reglages-effacer-extraits"),
            enabled = liste.isNotEmpty(),
        ) {
            Text("Effacer tous les extraits")
        }
    }

    // The dialog stays composed while the flag is true, and its callback clears the flag to close
    // it.
    if (confirmerEffacement) {
        DialogueEffacerExtraits { confirmerEffacement = false }
    }
}
