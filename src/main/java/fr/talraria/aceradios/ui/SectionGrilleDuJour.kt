/*
 * Shows a station's programme schedule for today inside a Compose screen, or nothing at all when
 * the station has no schedule rule. The rule is looked up once per station. The shared `gardes`
 * and `lectures` flows of `radios.grilles` supply the stored week and the stations being read. The
 * week drives a clock that wakes at the next change, and the clock selects today's broadcasts.
 * Below the refresh and site buttons and the status line from etatGrille, the broadcasts are split
 * by state into side-by-side columns or tabs. Each state goes through ListeEmissions and
 * LigneEmission, and upcoming rows toggle reminders through RappelsStation.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.Diffusion
import fr.talraria.aceradios.coeur.grilles.EtatDiffusion
import fr.talraria.aceradios.coeur.grilles.Garde
import fr.talraria.aceradios.coeur.grilles.RegleGrille
import fr.talraria.aceradios.coeur.grilles.SemaineType
import fr.talraria.aceradios.radios
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Ordre et titres d'affichage des tranches. */
private val ETATS = listOf(
    EtatDiffusion.PASSE to "Passé",
    EtatDiffusion.EN_COURS to "En cours",
    EtatDiffusion.A_VENIR to "À venir",
)

/**
 * Day number and full French month name, as in "3 mars"; used only by formaterJour for the last
 * read date.
 */
private val JOUR = DateTimeFormatter.ofPattern("d MMMM", Locale.FRANCE)

/**
 * Grille du jour de la station, calée sur l'heure. Sur grand écran les trois
 * tranches sont en colonnes ; sur écran étroit, en onglets. Appui long sur une
 * émission à venir pour poser ou retirer un rappel.
 *
 * Le bouton « Actualiser » n'apparaît que pour les stations dont la grille est
 * lue par l'appli ([RegleGrille.parAppareil]).
 */
@Composable
fun SectionGrilleDuJour(s: Station, modifier: Modifier = Modifier) {
    val radios = LocalContext.current.radios
    // Décidé une fois pour la station : pas d'aller-retour à chaque recomposition.
    val regle = remember(s.id) { radios.grilles.regle(s) }
    // Without a rule the whole section, title included, is left out of the layout.
    if (regle == null) return
    val gardes by radios.grilles.gardes.collectAsStateWithLifecycle()
    val encours by radios.grilles.lectures.collectAsStateWithLifecycle()
    // A stored grid counts only if its source equals the current rule's name; one kept under
    // another rule is treated as absent, so `semaine` becomes null.
    val garde = gardes[s.id]?.takeIf { it.source == regle.nom }
    val semaine = garde?.semaine

    // Prochain instant où la grille change : début de la prochaine émission,
    // ou fin de celle en cours.
    val aProchainJour = remember(semaine) { { maintenant: Long ->
        SemaineType.grilleDuJour(semaine, maintenant)
            .firstOrNull { it.fin > maintenant }?.let { if (it.debut > maintenant) it.debut else it.fin }
    } }
    // The lambda returns the start of the first unfinished broadcast if it has not begun, else its
    // end, and null when none remain; with a show from 10:00 to 11:00, at 9:50 it gives 10:00 and
    // at 10:15 it gives 11:00.
    val maintenant = horlogeGrille(semaine, aProchainJour)
    // Recalculée seulement quand `semaine` ou l'horloge change.
    val jour = remember(semaine, maintenant) { SemaineType.grilleDuJour(semaine, maintenant) }
    // `encours` holds the ids of stations whose grid is being read right now.
    val enLecture = s.id in encours
    val rappels = rememberRappels(s)

    Column(
        modifier = modifier.testTag("grille-du-jour"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Grille du jour", style = MaterialTheme.typography.titleMedium)
        // Deux boutons peuvent coexister : FlowRow les enroule au lieu de les comprimer.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (regle.parAppareil) {
                // Pas relancé dans les dix minutes qui suivent une lecture.
                val sansCesse = garde != null && System.currentTimeMillis() / 1000 - garde.luLe < 600L
                TextButton(
                    onClick = { radios.grilles.ouvrir(s, true) },
                    enabled = !enLecture && !sansCesse,
                ) {
                    // An ongoing read takes precedence over the "fresh" label, since both flags
                    // disable the button.
                    Text(
                        when {
                            enLecture -> "Lecture de la grille…"
                            sansCesse -> "Grille à jour"
                            else -> "Actualiser la grille"
                        },
                    )
                }
            }
            // Lien vers la page de la grille, quand la règle en donne une.
            regle.lien?.let { lien ->
                TextButton(onClick = { ouvrirLien(radios, lien) }) {
                    Text("Lire sur le site")
                }
            }
        }
        Text(
            text = etatGrille(regle, garde, enLecture),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // With no grid at all only the status line shows; the "nothing today" message needs a
        // non-empty week. `return@Column` ends the column content, not the function.
        if (jour.isEmpty()) {
            if (garde?.semaine?.isNotEmpty() == true) {
                Text(
                    "Aucune émission connue pour aujourd'hui.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            return@Column
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // 600dp : seuil « large » de la largeur fenêtrée.
            if (maxWidth >= 600.dp) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for ((etat, titre) in ETATS) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(
                                titre,
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            ListeEmissions(jour.filter { it.etat == etat }, etat, s.id, rappels)
                        }
                    }
                }
            } else {
                // The selected tab survives configuration changes and resets when the station id
                // changes; the start value 1 is the "En cours" entry in ETATS order.
                var index by rememberSaveable(s.id) { mutableIntStateOf(1) }
                Column {
                    PrimaryTabRow(selectedTabIndex = index) {
                        // Each tab shows its count, as in "À venir (5)", so empty slots are
                        // visible without opening them.
                        ETATS.forEachIndexed { i, (etat, titre) ->
                            Tab(
                                selected = index == i,
                                onClick = { index = i },
                                text = { Text("$titre (${jour.count { it.etat == etat }})") },
                            )
                        }
                    }
                    // `index` can only be set from the ETATS positions above, so this lookup stays
                    // in range.
                    val etat = ETATS[index].first
                    ListeEmissions(jour.filter { it.etat == etat }, etat, s.id, rappels)
                }
            }
        }
    }
}

// Une grille dont la dernière lecture a échoué reste affichée.
private fun etatGrille(regle: RegleGrille, garde: Garde?, lecture: Boolean): String = when {
    // Cases are checked in order. A grid not read by the app wins first, then a read in progress.
    // Next comes a grid with a successful read date, where `echecLe` adds a failure note. Then a
    // failure with no stored read, then a grid never read. For example, `luLe` set and `echecLe` >
    // 0 yields "lue le 3 mars ; dernière lecture en échec…".
    !regle.parAppareil -> "Grille non lue par l'appli pour cette station."
    lecture -> "Lecture de la grille…"
    garde != null && garde.luLe != 0L ->
        "Grille de ${regle.libelle} lue le ${formaterJour(garde.luLe)}" +
            (if (garde.echecLe > 0L) " ; dernière lecture en échec, grille gardée affichée."
            else " ; relue au plus une fois par mois.")
    garde != null && garde.echecLe > 0L ->
        "Grille indisponible pour l'instant : nouvel essai dans six heures au plus."
    else -> "Grille pas encore lue : elle le sera à l'ouverture de la station, avec du réseau."
}

/**
 * `epoch` is in seconds and is shown in the device's time zone, so the same read can show a
 * different day on another device.
 */
private fun formaterJour(epoch: Long): String =
    Instant.ofEpochSecond(epoch).atZone(ZoneId.systemDefault()).format(JOUR)

/**
 * Renders one state's broadcasts. An empty list gets a short placeholder, with a specific wording
 * for the current slot.
 */
@Composable
private fun ListeEmissions(
    emissions: List<Diffusion>,
    etat: EtatDiffusion,
    stationId: String,
    rappels: RappelsStation?,
) {
    if (emissions.isEmpty()) {
        Text(
            if (etat == EtatDiffusion.EN_COURS) "Aucune émission en ce moment." else "Rien.",
            modifier = Modifier.padding(vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    // Height is capped at 320dp so a long day scrolls inside the list instead of stretching the
    // section.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
        // Items are keyed by start time, so two broadcasts in one list with the same `debut` would
        // give duplicate keys, which LazyColumn rejects. Reminders are passed only to the upcoming
        // list, so only its rows get a long press.
        items(emissions, key = { it.debut }) { emission ->
            LigneEmission(emission, rappels.takeIf { etat == EtatDiffusion.A_VENIR }, stationId)
        }
    }
    // The long-press hint appears only under the upcoming list, matching where reminders are
    // wired.
    if (etat == EtatDiffusion.A_VENIR) {
        Text(
            "Appui long : me rappeler d'une émission.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * One broadcast row: a tap opens the broadcast's link when it has one, and a long press toggles
 * its reminder only when `rappels` is non-null.
 */
@Composable
private fun LigneEmission(
    emission: Diffusion,
    rappels: RappelsStation?,
    stationId: String,
) {
    val radios = LocalContext.current.radios
    // The long-press lambda is remembered per reminder set and broadcast, so recomposition keeps
    // the same instance; a null value disables the long press.
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(
                onClick = { emission.lien?.let { ouvrirLien(radios, it) } },
                // Appui long : pose ou retire le rappel de l'émission.
                onLongClick = rappels?.let { remember(it, emission) { { it.basculer(emission) } } },
            )
            .padding(vertical = 4.dp)
            .testTag("emission-${emission.debut}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Vignette : l'image de l'émission, ou un carré neutre faute d'image.
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(4.dp)),
        ) {
            // Without an image a neutral square of the same 36dp keeps titles aligned across rows.
            if (emission.image != null) {
                AsyncImage(
                    model = emission.image,
                    // Artwork décoratif : l'émission est déjà nommée à droite.
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Surface(
                    modifier = Modifier.size(36.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {}
            }
        }
        Column(Modifier.weight(1f)) {
            // The title of the broadcast in progress is bold, so it stands out in whichever list
            // shows it.
            Text(
                emission.titre,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (emission.etat == EtatDiffusion.EN_COURS) FontWeight.Bold else null,
            )
            Text(
                buildString {
                    append(sousTitreEmission(emission))
                    // When a reminder is set for this station and broadcast, a bell follows the
                    // subtitle, as in "<subtitle> · 🔔"; rows without `rappels` never show it.
                    if (rappels?.pose(stationId, emission) == true) append(" · 🔔")
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
