package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.ui.annuaire.BoutonProposer

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Heure lisible (ex. « 12:09 »). */
private val HEURE = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)

/** Date et heure lisibles (ex. « 3 mars 2025 à 12h09 »). */
private val JOUR = DateTimeFormatter.ofPattern("d MMMM yyyy '\u00e0' HH'h'mm", Locale.FRANCE)

/**
 * A null instant gives an empty string. The system zone is read on each call, so the output
 * follows zone changes on the device.
 */
fun formaterHeure(i: Instant?): String = i?.atZone(ZoneId.systemDefault())?.format(HEURE) ?: ""

/** Date ISO 8601 avec décalage, rendue dans le fuseau local ; « date inconnue » si illisible. */
fun formaterDate(iso: String?): String =
    iso?.let {
        // Both a null input and a string `OffsetDateTime.parse` rejects end up as "date inconnue".
        // The instant is kept and only the displayed zone changes.
        runCatching {
            OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).format(JOUR)
        }.getOrNull()
    } ?: "date inconnue"

/**
 * Fiche détaillée d'une station : en-tête, actions, derniers titres et,
 * quand la station en a une, grille du jour.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun Fiche(
    s: Station,
    c: Catalogue,
    modele: RadiosViewModel,
    lecture: EtatTelecommande,
    telecommande: Telecommande,
    onFermer: () -> Unit,
) {
    val titresFiche by modele.titresFiche.collectAsStateWithLifecycle()
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    // Rôles et permissions du poste : décident de l'offre « signaler ».
    val appareilState by modele.appareil.collectAsStateWithLifecycle()
    val plan = modele.planTitres(s)
    // Titles loaded for a previously shown station are ignored until titles for `s` arrive, so the
    // fiche never shows another station's data.
    val fiche = titresFiche?.takeIf { it.stationId == s.id }
    val active = lecture.stationId == s.id

    val context = LocalContext.current
    val radios = getRadios(context)
    val stationsRadio by radios.reglages.pochetteRadioStations.collectAsStateWithLifecycle()
    // Règle de grille de la station, recalculée seulement quand la station change.
    val regleGrille = remember(s.id) { radios.grilles.regle(s) }

    OuvertureGrille(s)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Logo(s, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    s.nom,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                val groupe = c.libelleGroupe(s.groupe)
                // The text is "direct" or "webradio", appended to the group label after a middle
                // dot.
                val rythme = if (s.estDirect) " · direct" else " · webradio"
                Text(
                    "$groupe$rythme",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Le badge « muette » s'allume si la station est signalée
                // muette, ou si les titres de la fiche l'indiquent.
                val muette = s.signaleeMuette || fiche?.donnees?.signaleeMuette == true
                Badges(s.copy(signaleeMuette = muette))
                // Le motif est en toutes lettres sous l'en-tête quand la
                // station est indisponible (cf. `Station.explication`).
                if (!s.disponible) {
                    s.explication?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
            IconButton(onClick = onFermer) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
        }

        // This area is laid out only when titles can be planned or a grid rule exists. Even then
        // it stays empty unless `corps` is non-empty.
        if (plan.possible || regleGrille != null) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) {
                // Metadata is collected only while this station is the active one. For any other
                // station `corps` stays null and the block below draws nothing.
                val corps = if (active) enCoursDe(s, modele, enLecture = true) else null
                if (corps != null) {
                    BlocEnCours(
                        s = s,
                        cours = corps,
                        modele = modele,
                        taille = 96.dp,
                        secondaires = false,
                        horizontal = maxWidth >= LARGEUR_PANNEAU,
                        courante = true,
                    )
                }
            }
        }

        if (s.resume.isNotBlank()) {
            Text(
                s.resume,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        FlowRow(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Une station indisponible qui ne joue pas n'offre qu'un essai,
            // actif seulement si elle est essayable.
            if (!s.disponible && !(active && lecture.joue)) {
                Button(
                    onClick = { telecommande.basculer(s) },
                    enabled = s.essayable,
                ) { Text(if (s.essayable) "Essayer" else "Indisponible") }
            } else {
                Button(onClick = { telecommande.basculer(s) }) {
                    Text(if (active && lecture.joue) "Arrêter" else "Écouter")
                }
            }
            BoutonPlaylistRadio(s)
            val favorite = s.id in favoris
            // The label reflects membership in `favoris`, so it flips once the favourites flow
            // emits the updated set.
            OutlinedButton(onClick = { modele.basculerFavori(s.id) }) {
                Text(if (favorite) "Retirer des favoris" else "Ajouter aux favoris")
            }
            // Réglage par radio (cf. `Reglages.pochetteRadioStations`).
            Row(
                modifier = Modifier.toggleable(
                    value = s.id in stationsRadio,
                    onValueChange = { radios.reglages.definirPochetteRadio(s.id, it) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // `onCheckedChange` is null because the whole row is `toggleable`. A second
                // handler on the checkbox would fire the same change twice.
                Checkbox(checked = s.id in stationsRadio, onCheckedChange = null)
                Text(
                    "Toujours la pochette de la radio pour cette station",
                    modifier = Modifier.padding(start = 8.dp, end = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (s.note?.lettre != null) {
                // Le détail de la note se déplie dans une petite fenêtre,
                // sans quitter la fiche.
                var detailNote by remember { mutableStateOf(false) }
                TextButton(onClick = { detailNote = true }) { Text("Détail de la note") }
                // The dialog reads the letter from `s.note` again, and the button is shown only
                // when that letter is non-null.
                if (detailNote) {
                    AlertDialog(
                        onDismissRequest = { detailNote = false },
                        confirmButton = { TextButton(onClick = { detailNote = false }) { Text("Fermer") } },
                        text = { Text("Note : ${s.note?.lettre}") },
                    )
                }
            }
            // Seules les stations de l'annuaire icecast portent un bouton
            // « proposer ».
            if (s.groupe == "icecast-complet") {
                val fichesIcecast by radios.annuaire.fiches.collectAsStateWithLifecycle()
                // The propose button appears only once the directory list holds an entry with this
                // id. It stays absent while the list is empty.
                fichesIcecast.find { it.id == s.id }?.let { BoutonProposer(it) }
            }
            // « Signaler muette » n'est offert qu'aux postes qui en ont le
            // droit, ou dont la liste de droits est vide.
            val appareil = appareilState
            // A null `appareil` hides the button. An empty rights list counts as permission, so
            // this is not the same as `peut("signaler")` alone.
            if (appareil != null && (appareil.droits.isEmpty() || appareil.peut("signaler"))) {
                TextButton(onClick = { modele.signalerMuette(s.id) }) {
                    Text(
                        "Signaler à muette",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Sans grille, seuls les derniers titres s'affichent. Avec une grille,
        // titres et grille du jour se partagent la fiche côte à côte à partir
        // de `LARGEUR_PANNEAU`, et passent en onglets en dessous.
        if (regleGrille == null) {
            DerniersTitresFiche(s, modele, plan, active, Modifier.fillMaxWidth())
        } else {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The boundary is inclusive: at exactly `LARGEUR_PANNEAU` the side-by-side layout
                // is used. This matches the listening block above, stacked only strictly below it.
                if (maxWidth >= LARGEUR_PANNEAU) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        DerniersTitresFiche(s, modele, plan, active, Modifier.weight(1f))
                        SectionGrilleDuJour(s, modifier = Modifier.weight(1f).padding(top = 8.dp))
                    }
                } else Column {
                    // Pour une radio « parlée », la grille du jour s'ouvre d'entrée.
                    val onglet = rememberSaveable(s.id) {
                        mutableIntStateOf(if (regleGrille.nature == "parlee") 1 else 0)
                    }
                    PrimaryTabRow(
                        selectedTabIndex = onglet.intValue,
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        Tab(
                            selected = onglet.intValue == 0,
                            onClick = { onglet.intValue = 0 },
                            text = { Text("Derniers titres") },
                        )
                        Tab(
                            selected = onglet.intValue == 1,
                            onClick = { onglet.intValue = 1 },
                            text = { Text("Grille du jour") },
                        )
                    }
                    if (onglet.intValue == 0) {
                        DerniersTitresFiche(s, modele, plan, active, Modifier.fillMaxWidth())
                    } else {
                        SectionGrilleDuJour(s, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    }
                }
            }
        }
    }
}
