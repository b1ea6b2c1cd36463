package fr.talraria.aceradios.ui.annuaire

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.AnnuaireIcecast
import fr.talraria.aceradios.coeur.CarteAnnuaire
import fr.talraria.aceradios.coeur.RegroupementAnnuaire
import fr.talraria.aceradios.coeur.StationIcecast
import fr.talraria.aceradios.ui.BadgeEnClair

/** Nb de pastilles de format affichées sur la tuile avant le `+n`. */
private const val FORMATS_TUILE = 3

/**
 * Badges d'état d'une station de l'annuaire : `muette`, `en clair` (http),
 * `adulte` (avertissement), `au catalogue`.
 *
 * @param c la carte, pour `muette`, `adulte` et `auCatalogue`.
 * @param choisi le flux explicitement choisi, pour `enClair`.
 */
@Composable
fun BadgesAnnuaire(
    c: CarteAnnuaire,
    choisi: StationIcecast,
) {
    // Must test the same four flags as the badges below, so a new badge needs its flag added here
    // too. Returning early emits no empty row, so the parent column adds no spacing gap for it.
    if (!c.muette && !choisi.enClair && !c.adulte && !c.auCatalogue) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Muette : la radio ne répond pas.
        if (c.muette) {
            Badge(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) { Text("muette") }
        }
        // Non chiffré (http) : réutilise le badge du composant de lecture.
        if (choisi.enClair) {
            BadgeEnClair()
        }
        if (c.adulte) {
            Badge(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) { Text("adulte") }
        }
        if (c.auCatalogue) {
            Badge(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) { Text("au catalogue") }
        }
    }
}

/**
 * Pastilles des formats audio disponibles sur les flux. Le format **servant** ([choisi]) est mis en
 * avant (teinté) ; les autres s'estompent. Affiche jusqu'à [max] pastilles, le surplus en `+n`.
 *
 * @param formats les formats présents (ex. `CarteAnnuaire.formats`).
 * @param choisi le flux qui sert, pour mettre son format en avant.
 * @param max nombre de pastilles affichées avant le `+n`.
 */
@Composable
fun PucesFormats(
    formats: List<String>,
    choisi: StationIcecast,
    max: Int = Int.MAX_VALUE,
) {
    if (formats.isEmpty()) return
    // Computed once for the whole row. A pastille is highlighted only when its string equals this
    // value; if no entry matches, none is highlighted.
    val courant = RegroupementAnnuaire.formatFlux(choisi)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // take throws IllegalArgumentException when max is negative, so max must be zero or more.
        // With the default Int.MAX_VALUE every format is shown.
        formats.take(max).forEach { format ->
            val estCourant = format == courant
            Surface(
                shape = RoundedCornerShape(6.dp),
                color =
                    if (estCourant) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                contentColor =
                    if (estCourant) {
                        MaterialTheme.colorScheme.onSecondaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
            ) {
                Text(
                    text = RegroupementAnnuaire.libelleFormat(format),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // With 5 formats and max 3, three pastilles are drawn and then « +2 ». With the default
        // max this never shows.
        if (formats.size > max) {
            Text(
                text = "+${formats.size - max}",
                modifier = Modifier.padding(vertical = 1.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Menu « ⋮ » d'une fiche : choix du flux **servant** parmi les endpoints regroupés.
 * N'apparaît que pour un regroupement à plusieurs endpoints.
 */
@Composable
fun MenuFlux(
    ordonnes: List<StationIcecast>,
    choisi: StationIcecast,
    choisir: (StationIcecast) -> Unit,
) {
    // Open state is remembered per menu, so it survives recomposition and closes only on dismiss
    // or on a pick.
    var ouvert by remember { mutableStateOf(false) }
    // The menu is anchored to this Box, so it opens at the « ⋮ » button rather than at the tile.
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { ouvert = true },
            modifier = Modifier.testTag("annuaire-menu-flux"),
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
        ) {
            Text("⋮")
        }
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            ordonnes.forEach { endpoint ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text("🎧 " + RegroupementAnnuaire.libelleFormat(RegroupementAnnuaire.formatFlux(endpoint)))
                            marquesFlux(endpoint)?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                        }
                    },
                    onClick = {
                        ouvert = false
                        choisir(endpoint)
                    },
                    // Coche sur le flux actuellement choisi.
                    leadingIcon = {
                        if (endpoint === choisi) {
                            Icon(Icons.Default.Check, contentDescription = null)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Marques d'un choix de flux dans le menu « ⋮ » : liste les états particuliers (muette / en clair /
 * au catalogue), ou `null` si le flux n'en a aucun.
 *
 * @param e l'endpoint à décrire.
 * @return les marques d'état, ou `null`.
 */
fun marquesFlux(e: StationIcecast): String? {
    // Order is fixed: muette, then http, then catalogue, joined by « · ». Example: a muette
    // endpoint with a cid gives « muette · au catalogue ».
    val marques =
        listOfNotNull(
            if (e.muette) "muette" else null,
            if (e.enClair) "http (non chiffré)" else null,
            if (e.cid != null) "au catalogue" else null,
        ).joinToString(" · ")
    // An empty join becomes null, so the menu item leaves out its second line instead of drawing
    // an empty one.
    return marques.takeIf { it.isNotEmpty() }
}

/**
 * Tuile d'une station de l'annuaire : un clic sur la carte ouvre la **fiche détaillée** via
 * [ouvrir]. En bas, un **cœur** de suivi ([basculerFavori]), le menu de choix de flux s'il y en a
 * plusieurs ([choisir]) et une **pastille d'écoute** ([ecouter]). Une **muette** est estompée, ses
 * actions restent accessibles.
 *
 * @param c la carte affichée.
 * @param choisi le flux explicitement choisi (format mis en avant, badge « en clair »).
 * @param econome mode économe, transmis au calcul des formats et de l'ordre des flux.
 * @param favori suivi de la station (icône cœur : pleine si suivie, contour sinon).
 * @param courante cette station est en cours de lecture (contour et pastille d'écoute).
 * @param joue état de lecture (pastille de lecture/pause).
 * @param ouvrir ouvre la fiche (clic sur la carte).
 * @param basculerFavori (dé)suit la station.
 * @param ecouter joue / arrête la station.
 * @param choisir écoute le flux choisi dans le menu.
 */
@Composable
fun TuileAnnuaire(
    c: CarteAnnuaire,
    choisi: StationIcecast,
    econome: Boolean,
    favori: Boolean,
    courante: Boolean,
    joue: Boolean,
    ouvrir: () -> Unit,
    basculerFavori: () -> Unit,
    ecouter: () -> Unit,
    choisir: (StationIcecast) -> Unit,
) {
    // The whole card opens the fiche. The IconButtons and the menu below handle their own clicks,
    // so pressing them does not also open the fiche.
    Card(
        onClick = ouvrir,
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "Fiche de ${c.nom}" },
        colors =
            CardDefaults.cardColors(
                containerColor =
                    if (c.muette) {
                        // A muette station gets a flatter background on top of the dimmed text.
                        MaterialTheme.colorScheme.surfaceVariant
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerLow
                    },
            ),
        // Contour primaire si c'est la station en cours.
        border =
            if (courante) {
                BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
            } else {
                null
            },
    ) {
        // Une station indisponible s'estompe ; les actions restent accessibles.
        val estompe = if (c.muette) Modifier.alpha(0.55f) else Modifier
        // Métadonnées texte (ouvrent la fiche au clic de la Card) ; les actions sont à part, en bas.
        Column(
            modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Nom sur 2 lignes max, hauteur fixe (ellipse) : les libellés longs ne décalent pas les
            // autres cartes de la grille.
            Text(
                text = c.nom,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.height(40.dp).then(estompe),
            )
            // Genre et localisation sur une ligne chacun : ne pas faire varier la hauteur.
            Text(
                text = c.genre ?: "Genre non déclaré",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = estompe,
            )
            // trim drops the leading space if the flag comes back blank. A null pays gives no
            // location part at all.
            val lieu = c.pays?.let { "${AnnuaireIcecast.drapeau(it)} $it".trim() }
            // Counts every endpoint, so 3 endpoints show « 3 flux ». A single endpoint adds
            // nothing.
            val autresFlux = if (c.flux.size > 1) "${c.flux.size} flux" else null
            // Example: pays "FR" and 3 flux give "flag FR · 3 flux". With neither, a single space
            // keeps the line, so the tile keeps the same height as its neighbours.
            val meta = listOfNotNull(lieu, autresFlux).joinToString(" · ").ifEmpty { " " }
            Text(
                text = meta,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = estompe,
            )
            // Formats (estompés avec une muette) puis badges.
            Box(modifier = estompe) { PucesFormats(c.formats(econome), choisi, FORMATS_TUILE) }
            // Not wrapped in the estompe modifier, so the badges, including « muette », stay at
            // full opacity on a dimmed tile.
            BadgesAnnuaire(c, choisi)
        }
        // Actions en bas de la tuile : cœur à gauche, choix du flux et écoute à droite.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Cœur de suivi ; disponible même si muette. Pleine = suivie, contour = non suivie.
            IconButton(onClick = basculerFavori) {
                iconeFavori(suivi = favori)
            }
            // Takes all free width, pushing the menu and the listening button to the right edge.
            Spacer(Modifier.weight(1f))
            // Choix du flux servant s'il y en a plusieurs (menu ⋮).
            if (c.flux.size > 1) MenuFlux(c.ordonnes(econome), choisi, choisir)
            // « ▶ » joue/arrête la station.
            IconButton(onClick = ecouter) {
                // The icon depends on both flags: this station being the current one and the play
                // state.
                iconeEcoute(courante = courante, joue = joue)
            }
        }
    }
}

/** Cœur de suivi : plein si la station est suivie, en contour sinon. */
@Composable
internal fun iconeFavori(suivi: Boolean) = Icon(
    if (suivi) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
    if (suivi) "Ne plus suivre" else "Suivre",
    tint = if (suivi) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
)

/** Écoute : pause si cette station est la courante et joue, lecture sinon. */
@Composable
internal fun iconeEcoute(courante: Boolean, joue: Boolean) =
    if (courante && joue) Icon(Icons.Filled.Pause, "Arrêter") else Icon(Icons.Filled.PlayArrow, "Écouter")
