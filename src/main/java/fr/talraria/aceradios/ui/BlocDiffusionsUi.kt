package fr.talraria.aceradios.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Diffusions
import fr.talraria.aceradios.coeur.StationDiffusions
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val COURT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM HH'h'mm", Locale.FRANCE)

/** "29 mai 09h30", ou "—" si la date manque ou ne se parse pas. */
internal fun dateCourte(iso: String?): String = iso
    ?.let {
        runCatching {
            // The date is moved to the device's time zone before formatting. Any parse failure
            // gives "—" instead of throwing.
            OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).format(COURT)
        }.getOrNull()
    } ?: "—"

/**
 * Bloc « Diffusions sur nos radios » d'une fiche titre :
 *   - une rangée de chiffres clés (puces),
 *   - en dessous, la frise des 30 derniers jours,
 *   - en bas, la liste des diffusions par station.
 * Sur de larges écrans, les stations occupent deux colonnes.
 */
@Composable
fun BlocDiffusionsUi(
    titre: EtatFicheTitre,
    catalogue: Catalogue?,
    ouvrirStation: (String) -> Unit,
) {
    when (val d = titre.diffusions) {
        Charge.EnCours -> Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Text("Lecture des relevés…") }
        is Charge.Echec -> {
            Text(d.message)
            TextButton(onClick = titre::reessayerDiffusions) { Text("Réessayer") }
        }
        is Charge.Pret -> {
            val payload = d.valeur
            val diff = payload.diffusions
            // With zero plays, the key figures, timeline and station list are all skipped.
            if (diff.nombre == 0) {
                Text("Aucune diffusion relevée sur nos radios.")
            } else {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    maxItemsInEachRow = 3,
                ) {
                    Info("Passages", diff.nombre.toString())
                    Info("Première", dateCourte(diff.premiere))
                    Info("Dernière", dateCourte(diff.derniere))
                }
                // Frise pleine largeur.
                Frise(diff)

                // Liste en deux colonnes côté écran large, sinon en une seule pile.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    val large = maxWidth >= 560.dp
                    // At 0.48 each, two stations plus the 16 dp gap fit on one row. Below 560 dp
                    // each station takes the full width.
                    val fraction = if (large) 0.48f else 1f
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        diff.stations.forEach { s ->
                            StationUi(s, catalogue, fraction, ouvrirStation)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Une station de la liste des diffusions : logo, nom, passages et dernier passage, sur la
 * [fraction] de largeur donnée. Connue du catalogue, elle ouvre sa fiche d'un clic.
 */
@Composable
private fun StationUi(d: StationDiffusions, catalogue: Catalogue?, fraction: Float, ouvrirStation: (String) -> Unit) {
    val station = catalogue?.stationParId(d.station)
    Row(
        Modifier.fillMaxWidth(fraction).clickable(enabled = station != null) { station?.let { ouvrirStation(it.id) } },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        station?.let { Logo(it, Modifier.size(40.dp)) }
        Column {
            Text(d.nom.ifBlank { station?.nom ?: d.station }, style = MaterialTheme.typography.titleSmall)
            Text("${d.nombre} passages · dernier ${dateCourte(d.derniere)}", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Frise « 30 derniers jours » : une barre par jour, hauteur = nombre de passages. */
@Composable
private fun Frise(diffusions: Diffusions) {
    val jours = diffusions.frise.jours
    // Returning on an empty list keeps the slot width from being computed as a division by zero.
    if (jours.isEmpty()) return
    // The floor of 1 keeps the height division below from dividing by zero when every day has no
    // plays. With days [0, 2, 4] the max is 4, so the day with 2 plays fills half the height.
    val max = (jours.maxOrNull() ?: 0).coerceAtLeast(1)
    val barre = MaterialTheme.colorScheme.primary
    val fond = MaterialTheme.colorScheme.surfaceVariant
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text("30 derniers jours", style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .semantics { contentDescription = "${jours.sum()} diffusions ces 30 derniers jours, au plus $max par jour" },
        ) {
            val w = size.width
            val h = size.height
            val pas = w / jours.size
            // Each bar takes 70% of its slot and is centred in it. At 300 px wide with 30 days, a
            // slot is 10 px and a bar 7 px, starting 1.5 px into its slot.
            val epaisseur = pas * 0.7f
            jours.forEachIndexed { i, c ->
                val x = i * pas + (pas - epaisseur) / 2f
                // A 2 px base mark is drawn for every day, so days with no plays still show on the
                // timeline.
                drawRect(fond, topLeft = Offset(x, h - 2f), size = Size(epaisseur, 2f))
                if (c > 0) {
                    val bh = h * c / max
                    drawRect(barre, topLeft = Offset(x, h - bh), size = Size(epaisseur, bh))
                }
            }
        }
        val depuis = diffusions.frise.depuis
        Text(
            "depuis le ${depuis ?: "—"}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
