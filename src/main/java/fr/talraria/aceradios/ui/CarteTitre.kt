package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.aceradios.coeur.Annee
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.TitrePropre

/** Une ligne titre (pochette + titre + sous-titre + favori + menu) dans une carte.
 *
 * [lien] : lien du titre, transmis au menu « ⋮ » ([MenuTitre]).
 * [infos] : informations du titre transmises au menu ; par défaut construites depuis l'artiste,
 * le titre, [id] et la pochette. */
@Composable
fun CarteTitre(
    artiste: String, titre: String,
    modifier: Modifier = Modifier,
    pochette: String? = null,
    sousTitre: String = artiste,
    id: String? = null,
    aime: Boolean? = null,
    surAime: (() -> Unit)? = null,
    /** Identifiant vidéo transmis au menu du titre ([MenuTitre]). */
    videoId: String? = null,
    /** [sobre] : rendu « liste de titres » — pas de carte encadrée, ni pochette, ni marges. */
    sobre: Boolean = false,
    /** Action d'un clic. Absente, le clic ne fait rien. */
    surClic: (() -> Unit)? = null,
    /** Les informations du titre, transmises au menu « ⋮ ». */
    infos: DemandeInfos = DemandeInfos(artiste, titre, id, pochette),
    /** [selection] : la carte devient sélectionnable ; une carte cochée prend la couleur de
     * [couleurCochee]. */
    selection: Selection<String>? = null,
    /** [rang] : le numéro du titre dans la liste, affiché avant la pochette. */
    rang: String? = null,
    lien: String? = null,
) {
    // The content is built once and reused by all three containers below.
    val contenu: @Composable () -> Unit = {
        Row(
            Modifier.padding(horizontal = if (sobre) 0.dp else 12.dp, vertical = if (sobre) 0.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (rang != null) {
                // The minimum width keeps titles aligned across rows whose ranks are narrower than
                // 28 dp.
                Text(rang, Modifier.widthIn(min = 28.dp).testTag("rang-titre"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium)
            }
            if (!sobre) {
                PochetteTitre(pochette)
            }
            // The weight gives the text all the remaining width, keeping the heart and the menu at
            // the row's end.
            Column(Modifier.weight(1f)) {
                Text(TitrePropre.titre(titre) + Annee.suffixe(anneeTitre(artiste, titre)),
                    maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                Text(sousTitre, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            // Le cœur : bascule le favori via [surAime] (retour visuel par la teinte).
            if (aime != null && surAime != null) {
                // The heart appears only when both the state and the callback are given; a state
                // alone shows nothing.
                IconButton(onClick = surAime) {
                    Icon(if (aime) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (aime) "Je n'aime plus ce titre" else "J'aime ce titre",
                        tint = if (aime) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            MenuTitre(artiste, titre, infos, videoId, lienAffiche = lien)
        }
    }
    // Clic : une action propre à l'écran, ou rien.
    val clic = surClic ?: { }
    // The plain rendering has no card and no click handling: surClic and selection are both
    // ignored here.
    if (sobre) Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { contenu() }
    else if (selection != null) {
        // The key is recomputed only when the artist or title changes. The same key is checked
        // against the selection and passed to selectionnable, so the check mark and the toggle
        // always refer to the same entry.
        val cle = remember(artiste, titre) { Normalisation.cleAime(artiste, titre) }
        val coche = cle in selection.ids
        Card(selectionnable(modifier.fillMaxWidth(), selection, cle, clic).testTag(
            if (coche) "carte-cochee" else "carte-titre"),
            colors = couleurCochee(coche)) { contenu() }
    } else {
        // No selection is passed, so this card never takes the checked colour and its tag stays
        // "carte-titre".
        Card(selectionnable(modifier.fillMaxWidth(), null, Unit, clic).testTag("carte-titre"),
            colors = CardDefaults.cardColors()) { contenu() }
    }
}

/** La pochette du titre, carrée et arrondie ; vide si aucune image n'est connue. */
@Composable
private fun PochetteTitre(pochette: String?) {
    // The 48 dp box is drawn even when pochette is null, so titles stay aligned whether or not an
    // image exists.
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(6.dp))) {
        if (pochette != null) AsyncImage(pochette, null, modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
    }
}
