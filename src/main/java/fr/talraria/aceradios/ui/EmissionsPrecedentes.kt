/*
 * Builds the list of items that came before the current track on a station, and draws past
 * emissions either as compact rows or as cards. rememberPrecedents merges the titles from
 * rememberTitresPrecedents with the grid's emissions and the start of any current broadcast on the
 * same station, and recomputes only when one of these inputs changes. ApercuEmission and
 * CarteEmissionPrecedente share VisuelEmission for the image and sousTitre for the second line.
 * The card becomes clickable only when the emission has a lien.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.AffichageGrille
import fr.talraria.aceradios.coeur.grilles.EmissionEcoutee
import fr.talraria.aceradios.coeur.grilles.EmissionsEcoutees
import fr.talraria.aceradios.coeur.grilles.LignePrecedente
import fr.talraria.aceradios.lecture.EtatLecture

/**
 * Ce qui a été lu avant le titre courant : les émissions déjà produites par la grille pour la
 * station, entrelacées avec les **titres** reçus sur le flux ([entrelacer]). Le début de la
 * diffusion courante, s'il y en a une sur cette station, est transmis à [EmissionsEcoutees.deStation].
 * Mis en cache.
 */
@Composable
fun rememberPrecedents(s: Station, modele: RadiosViewModel): List<LignePrecedente> {
    val titres = rememberTitresPrecedents(s, modele)
    // Delegating with `by` to a lifecycle-aware State makes this composable recompose each time
    // the grid's emissions flow emits, and only while the lifecycle is active.
    val emissions by getRadios(LocalContext.current).grilles.emissions.collectAsStateWithLifecycle()
    // Diffusion en cours, seulement si elle concerne cette station.
    val courante = EtatLecture.emission.collectAsStateWithLifecycle().value
        ?.takeIf { it.stationId == s.id }?.diffusion
    // The key is courante?.debut rather than the whole diffusion. A change to another field of the
    // same broadcast that keeps debut equal therefore reuses the cached list. A null debut (no
    // broadcast, or one on another station) is a key of its own.
    val precedents = remember(titres, emissions, courante?.debut, s.id) {
        EmissionsEcoutees.entrelacer(
            titres,
            EmissionsEcoutees.deStation(emissions, s.id, courante?.debut),
        )
    }
    return precedents
}

@Composable
private fun VisuelEmission(ecoutee: EmissionEcoutee, taille: Dp) =
    Box(
        Modifier.size(taille).clip(RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Copying the property into a local lets the null check smart-cast it to non-null before
        // it goes to AsyncImage.
        val image = ecoutee.image
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.size(taille),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The empty Surface has the same size as the image, so rows with and without a visual
            // line up the same.
            Surface(
                modifier = Modifier.size(taille),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {}
        }
    }

/** Sous-titre d'une émission : libellé, présentateur éventuel, puis horaire via [AffichageGrille]. */
private fun sousTitre(e: EmissionEcoutee): String {
    val horaire = AffichageGrille.horaire(e.debut, e.fin)
    // ifEmpty { null } turns an empty schedule into null, so listOfNotNull drops it and no
    // trailing " · " appears. With animateur null and a non-empty horaire H the result is
    // "Émission · H". With both missing it is just "Émission".
    return listOfNotNull("Émission", e.animateur, horaire.ifEmpty { null }).joinToString(" · ")
}

/**
 * Ligne compacte d'une émission antérieure.
 */
@Composable
fun ApercuEmission(e: EmissionEcoutee) =
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VisuelEmission(e, 36.dp)
        // weight(1f) gives the text column all the width left after the 36dp visual and the 10dp
        // gap, so the one-line ellipsis applies against the row's real width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = e.titre,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = sousTitre(e),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }

/**
 * Carte d'une émission antérieure : visuel, titre et sous-titre. Si un lien a été capturé pour
 * l'émission, toute la carte devient cliquable et ouvre ce lien.
 */
@Composable
fun CarteEmissionPrecedente(e: EmissionEcoutee, modifier: Modifier = Modifier) {
    val radios = getRadios(LocalContext.current)
    // Holding the content in one lambda keeps the layout identical in both OutlinedCard branches
    // below. Only clickability differs.
    val contenu: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VisuelEmission(e, 48.dp)
            // The card allows two title lines and a 48dp visual, against one line and 36dp in
            // ApercuEmission.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = e.titre,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = sousTitre(e),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
    // The local val is what the onClick lambda captures, so it stays the non-null value that was
    // checked.
    val lien = e.lien
    if (lien != null) {
        // radios is read from LocalContext during composition, because a composition local cannot
        // be read inside the onClick callback.
        OutlinedCard(modifier = modifier, onClick = { ouvrirLien(radios, lien) }) { contenu() }
    } else {
        OutlinedCard(modifier = modifier) { contenu() }
    }
}
