/*
 * Draws one station as a clickable card: logo, name, a failure reason when there is one, a group
 * line, the current title, badges, and a bottom row with a favourite toggle and a play control.
 * Tuile builds the card and calls Logo for the image and Badges for the pills; Badges adds
 * BadgeEnClair when the stream address is plain http. A station whose disponible is false is
 * dimmed through griseSi and its name is struck through. Tuile keeps no state of its own: taps go
 * out through the onOuvrir, onFavori and onLecture callbacks, and the flags favori, courante and
 * joue come in from the caller.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Badge
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.VerdictNote

/**
 * Tuile is stateless, so the caller must recompose it with new favori, courante, joue and enCours
 * values for the tile to change; nouveau only adds a badge.
 */
@Composable
fun Tuile(
    s: Station,
    groupe: String,
    favori: Boolean,
    courante: Boolean,
    joue: Boolean,
    enCours: String?,
    onOuvrir: () -> Unit,
    onFavori: () -> Unit,
    onLecture: () -> Unit,
    nouveau: Boolean = false,
) {
    // Only the current station gets a 2dp primary border; null keeps the Card's default look.
    val bordure = if (courante) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
    // morte drives four things: the container colour, the dimming, the strikethrough and the
    // choice of play button below.
    val morte = !s.disponible
    Card(
        onClick = onOuvrir,
        // Intitulé annoncé pour la tuile (clic = ouvrir la fiche).
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                // mergeDescendants = false leaves the heart and play buttons as their own
                // accessible nodes, so they keep their own descriptions instead of being folded
                // into this label.
                contentDescription = "Fiche de ${s.nom}"
            },
        colors = CardDefaults.cardColors(
            containerColor = if (morte) MaterialTheme.colorScheme.surfaceVariant
                             else MaterialTheme.colorScheme.surfaceContainerLow
        ),
        border = bordure,
    ) {
        // Logo gets a 1.6 width-to-height box, and griseSi comes after aspectRatio because alpha
        // does not affect layout.
        Logo(s, Modifier.fillMaxWidth().aspectRatio(1.6f).griseSi(morte))
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            // The fixed 40dp height together with two lines at most keeps tiles aligned whether a
            // name wraps or not.
            Text(
                text = s.nom,
                modifier = Modifier.height(40.dp).griseSi(morte),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                textDecoration = if (morte) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Explication de panne : discrète, sous le nom.
            if (!s.disponible) s.explication?.let { raison ->
                Text(
                    text = raison,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // For example, groupe "Rock" with estDirect true shows "Rock · direct"; otherwise only
            // the group name appears.
            Text(
                text = groupe + if (s.estDirect) " · direct" else "",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
            // Le titre en cours : discret, sous le groupe.
            enCours?.let { titre ->
                Text(
                    text = titre,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Badges may return without drawing anything, so a plain station adds no extra row.
            Badges(s, nouveau)
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon, its spoken label and its tint all follow favori; the caller does the
            // actual toggle in onFavori.
            IconButton(onClick = onFavori) {
                Icon(
                    if (favori) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (favori) "Retirer des favoris" else "Ajouter aux favoris",
                    tint = if (favori) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.weight(1f))
            // Branch order matters. A dead station that is current and playing skips the first
            // branch and shows Pause, so it can still be stopped. Example: morte, courante and
            // joue all true gives Pause; morte with joue false gives Essayer or a disabled button.
            when {
                // Station indisponible qui ne se joue pas déjà.
                morte && !(courante && joue) -> {
                    // Station essayable : bouton « Essayer » ; sinon bouton grisé.
                    if (s.essayable) TextButton(onClick = onLecture) { Text("Essayer") }
                    else IconButton(onClick = {}, enabled = false) {
                        // This button is disabled, never calls onLecture, and has no content
                        // description.
                        Icon(Icons.Filled.PlayArrow, null)
                    }
                }
                // Pause and play both call onLecture; the caller decides whether that pauses or
                // starts playback.
                courante && joue -> IconButton(onClick = onLecture) {
                    Icon(painterResource(R.drawable.ic_pause), contentDescription = "Pause")
                }
                else -> IconButton(onClick = onLecture) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "Écouter")
                }
            }
        }
    }
}

/** Grise visuellement une station indisponible. À appliquer APRÈS
 *  les tailles (aspectRatio/height) : alpha ne change pas le layout. */
private fun Modifier.griseSi(grise: Boolean): Modifier = if (grise) this.alpha(0.5f) else this

@Composable
fun Badges(s: Station, nouveau: Boolean = false) {
    // A null flux gives false through == true, so a station without a stream never gets "En
    // clair".
    val enClair = s.flux?.startsWith("http://") == true
    // The function returns early when no badge would show and VerdictNote.de finds no verdict for
    // the note. This avoids an empty padded row.
    if (!s.muette && !s.communautaire && !s.signaleeMuette
        && !nouveau && VerdictNote.de(s.note) == null && !enClair
    ) return
    // When the row is drawn, PastilleNote is always called; the other badges depend on their own
    // flags.
    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Note de la communauté, à côté des pastilles ci-dessous.
        PastilleNote(s.note)
        // Nouveau : pastille d'accroche.
        if (nouveau) Badge(containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary) { Text("Nouveau") }
        // « Muette » prime sur « Peu fiable » (signalée muette) : même couleur d'erreur.
        if (s.muette) Badge(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ) { Text("Muette") } else if (s.signaleeMuette) Badge(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ) { Text("Peu fiable") }
        // Fiche communautaire.
        if (s.communautaire) Badge(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ) { Text("Communautaire") }
        if (enClair) BadgeEnClair()
    }
}

@Composable
fun BadgeEnClair() {
    // Secondary container colours set this badge apart from the error and tertiary badges above.
    Badge(containerColor = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer) { Text("En clair") }
}

/**
 * The caller supplies the size through modifier; Logo fills it and adds its own rounded top clip.
 */
@Composable
fun Logo(s: Station, modifier: Modifier) {
    // Repli : fond coloré aux initiales du nom.
    val repli: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center) {
            // The name is split on spaces and empty pieces are dropped, so double spaces are
            // harmless. For example, "radio  nova paris" gives "RN", a single word gives one
            // letter, and an empty name gives an empty string.
            val ini = s.nom.split(' ').filter { it.isNotEmpty() }
                .take(2).joinToString("") { it.take(1).uppercase() }
            Text(ini, style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
    // Only the top corners are rounded, to match the top of the card. The surface background shows
    // around a logo fitted with margins.
    Box(modifier.clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
        .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.TopStart) {
        // A null logo shows the initials at once; otherwise the same initials are shown while the
        // image loads and if it fails.
        if (s.logo == null) repli() else SubcomposeAsyncImage(
            model = s.logo,
            contentDescription = null,
            // Fit + marge : le logo reste vu en entier.
            modifier = Modifier.fillMaxSize().padding(6.dp),
            loading = { repli() },
            error = { repli() },
            contentScale = ContentScale.Fit,
        )
    }
}
