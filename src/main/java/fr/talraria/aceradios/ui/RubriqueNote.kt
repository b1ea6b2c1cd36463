/*
 * Loads a station's technical rating from the site and shows it in one of three states: loading,
 * unavailable or received. DetailNoteStation holds the state for the current station and fetches
 * it once per station id. It passes a received DetailNote to Contenu, which shows the grade line,
 * each axis with its criteria, and the action links. A thrown exception, a response that is not
 * ok, a missing body and a null parse result all lead to the same unavailable state.
 */
package fr.talraria.aceradios.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.AxeNote
import fr.talraria.aceradios.coeur.DetailNote
import fr.talraria.aceradios.coeur.NoteTechnique
import fr.talraria.aceradios.radios

/**
 * Détail de la note technique d'une station : chargée depuis le site, avec un
 * message pendant le chargement ou quand elle n'est pas disponible.
 */
@Composable
fun DetailNoteStation(stationId: String) {
    val app = LocalContext.current.radios
    // Keying remember on stationId resets the state to EnCours when the station changes, so the
    // previous station's note is never shown under the new id.
    var etat by remember(stationId) { mutableStateOf<ChargementNote>(ChargementNote.EnCours) }
    LaunchedEffect(stationId) {
        // runCatching turns any exception from the request into null. The chain then falls through
        // to Indisponible, so the screen never stays stuck on the loading text. The minimum
        // freshness passed to the request is app.sobriete.duree applied to 600 seconds.
        etat = runCatching {
            app.site.lirePublic(
                NoteTechnique.url(app.site.base, stationId),
                fraicheMinS = app.sobriete.duree(600L),
            )
        }.getOrNull()?.takeIf { it.ok }?.corps
            ?.let { NoteTechnique.lireDetail(it) }
            ?.let { ChargementNote.Recu(it) }
            ?: ChargementNote.Indisponible
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Note technique", style = MaterialTheme.typography.titleSmall)
        // Binding etat to e gives a stable value, so the Recu branch can smart-cast it and read
        // e.d.
        when (val e = etat) {
            ChargementNote.EnCours ->
                Text("Chargement…", style = MaterialTheme.typography.bodySmall)
            ChargementNote.Indisponible ->
                Text("Note technique non disponible.", style = MaterialTheme.typography.bodySmall)
            is ChargementNote.Recu -> Contenu(e.d)
        }
    }
}

@Composable
private fun Contenu(d: DetailNote) {
    val app = LocalContext.current.radios
    val n = d.note

    // This placeholder covers both a missing note and a note without a letter. In the else branch
    // n is known to be non-null.
    if (n?.lettre == null) {
        Text(
            "Pas encore calculée pour cette station.",
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PastilleLettreNote(n)
            val score = n.globale?.let { "$it / 100" } ?: "note inconnue"
            val mesure = n.le?.let {
                " · mesurée le " + it.split('-').reversed().joinToString("/")
            } ?: ""
            val compl = n.complet?.let { " · complétude $it %" } ?: ""
            Text(score + mesure + compl, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // This runs whatever the grade branch was, so a reserve can appear even under the placeholder.
    NoteTechnique.reserve(n)?.let {
        Text(it, style = MaterialTheme.typography.bodySmall)
    }
    NoteTechnique.etatMesure(d.etatMesure)?.let {
        Text("Dernière mesure : $it", style = MaterialTheme.typography.bodySmall)
    }
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Sans axes dans la réponse, on les déduit des critères, dans l'ordre
        // d'apparition.
        val axes = d.axes.ifEmpty {
            // Each fallback axis uses the criterion's axis id as both id and title, with every
            // other field null. Its header therefore reads "non mesurée", except for the
            // "fiabilite" axis.
            d.criteres.map { it.axe }.distinct().map {
                AxeNote(it, it, null, null, null, null)
            }
        }
        axes.forEach { axe ->
            Column(
                Modifier.widthIn(min = 150.dp, max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // An empty title falls back to the id. An axis with no note gets no suffix when
                // its id is "fiabilite", and " : non mesurée" otherwise.
                Text(
                    (axe.titre.ifEmpty { axe.id }) +
                        (axe.note?.let { " : $it / 100" }
                            ?: if (axe.id == "fiabilite") "" else " : non mesurée"),
                    style = MaterialTheme.typography.labelLarge,
                )
                // A criterion whose axis matches none of the listed axes is never shown.
                d.criteres.filter { it.axe == axe.id }.forEach { critere ->
                    Column {
                        Text(
                            (critere.titre.ifEmpty { critere.id }) +
                                " — ${NoteTechnique.points(critere)}",
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        critere.constat?.let {
                            Text(
                                it,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
    // Liens vers la méthode et vers le signalement d'un problème.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        d.methode?.let { url ->
            TextButton(onClick = { app.ouvrirLien(url) }) { Text("Méthode") }
        }
        d.signaler?.let { adresse ->
            TextButton(onClick = {
                runCatching {
                    // Any failure to start the activity, such as no app handling ACTION_SENDTO for
                    // this address, is ignored. The NEW_TASK flag allows the start from a context
                    // that is not an activity.
                    app.startActivity(
                        Intent(Intent.ACTION_SENDTO, Uri.parse(adresse))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }) { Text("Signaler un problème") }
        }
    }
}
