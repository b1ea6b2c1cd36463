/*
 * Draws the header of an Emission's detail sheet: image, title, station, description, action
 * buttons, per-follow switches, and the dialogs those buttons open. Its layout splits on whether
 * suivi is null: a null suivi shows listen, follow and replay actions, and a non-null suivi adds
 * mode, skip, speed, marking and unfollow controls. The remembered flags are its only local state;
 * buttons set them, and the dialogs drawn after the Column read and clear them. Most changes go
 * straight to radios.suivisEmissions and radios.emissions, while extraits, relire and onMarquage
 * are left to the caller. LigneInterrupteur is the label-and-switch row shared by every toggle.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.LocalTelecommande
import fr.talraria.aceradios.liens.OuvrirYoutube
import fr.talraria.aceradios.coeur.emissions.ActionsFiche
import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.LibellesEmission
import fr.talraria.aceradios.coeur.emissions.LibellesGenres
import fr.talraria.aceradios.coeur.emissions.MarquageEnMasse
import fr.talraria.aceradios.coeur.emissions.ReglageBlancs
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.coeur.emissions.VitessesEmission
import fr.talraria.aceradios.coeur.emissions.sansSon
import fr.talraria.aceradios.coeur.emissions.versYoutube

/**
 * L'en-tête de la fiche d'une émission : image, titre, station, description,
 * actions, réglages du suivi et dialogues qu'elles ouvrent.
 */
@Composable
fun EnteteFiche(
    e: Emission,
    copie: CopieFlux,
    suivi: SuiviEmission?,
    extraits: Boolean,
    changerExtraits: (Boolean) -> Unit,
    relire: () -> Unit,
    onMarquage: (String, () -> Unit) -> Unit = { _, _ -> },
) {
    val radios = LocalContext.current.radios
    // telecommande may be null, and the listen button calls it with ?., so a click does nothing
    // when no remote is provided.
    val telecommande = LocalTelecommande.current
    // etendue unfolds the description, and each of the four Ouvert flags shows one dialog below
    // the Column; remember keeps them across recompositions but not across a configuration change.
    var etendue by remember { mutableStateOf(false) }
    var modeOuvert by remember { mutableStateOf(false) }
    var sautOuvert by remember { mutableStateOf(false) }
    var vitesseOuvert by remember { mutableStateOf(false) }
    var marquageOuvert by remember { mutableStateOf(false) }
    val suivre = rememberSuivre()
    // The flags read from fiche (suivre, relire, pubs, extraits) decide which optional controls
    // appear, computed from the Emission and whether it is followed.
    val fiche = ActionsFiche.de(e, suivi != null)
    // Null when the Emission has no station, the catalogue is not loaded, or the station is absent
    // from it; any null hides the station line below.
    val nomStation = e.station?.let { radios.catalogue.catalogue?.station(it)?.nom }

    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ImageEmission(
                url = e.image,
                nom = e.nom,
                modifier = Modifier.size(96.dp),
            )
            // weight(1f) gives the text column all the width left after the fixed 96 dp image.
            Column(Modifier.weight(1f)) {
                Text(
                    e.nom,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                if (nomStation != null) {
                    Text(
                        nomStation,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (e.genres.isNotEmpty()) {
                    Text(
                        LibellesGenres.liste(e.genres),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The follow mode label only exists for a followed Emission.
                if (suivi != null) {
                    Text(
                        EmissionsDeDepart.libelle(suivi.mode),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // Shown only when there is a blocage and its libelle is non-null.
        copie.blocage?.libelle()?.let { raison ->
            Text(
                raison,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.tertiary,
                modifier = Modifier.testTag("fiche-blocage"),
            )
        }
        // The let block returns the Row's Unit, which is never null, so the elvis branch runs only
        // when description is null; either way LienDescription(e.id) is drawn exactly once.
        copie.description?.let { description ->
            Text(
                description,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = if (etendue) Int.MAX_VALUE else 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("fiche-description"),
            )
            // Le lien suit toujours, même quand la description se déplie avec le bouton.
            Row {
                // The threshold counts characters, not rendered lines: a 150-character text never
                // gets the toggle, while a 250-character one does.
                if (description.length > 200) {
                    TextButton(onClick = { etendue = !etendue }) {
                        Text(if (etendue) "Réduire" else "Lire la suite")
                    }
                }
                LienDescription(e.id)
            }
        } ?: LienDescription(e.id)
        // The remaining count combines the follow with copie.gardes, so it only appears for a
        // followed Emission.
        suivi?.let {
            Text(
                LibellesEmission.restants(it, copie.gardes),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The copy state line is hidden for Emissions marked sansSon.
        if (!e.sansSon) {
            Text(
                LibellesEmission.etat(copie),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        copie.viePrivee?.let { SectionViePrivee(it) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A non-null ailleurs replaces the in-app listen button with one that opens the target
            // externally, labelled with ailleurs.nom.
            val ailleurs = e.versYoutube()
            if (ailleurs == null) {
                Button(
                    onClick = { telecommande?.ecouterEmission(e) },
                    modifier = Modifier.testTag("fiche-ecouter"),
                ) { Text(if (suivi == null) "Écouter le dernier" else "Écouter") }
            } else {
                // The context is read here in composable scope because the onClick lambda cannot
                // read composition locals; the lambda captures it.
                val context = LocalContext.current
                Button(
                    onClick = { OuvrirYoutube.ouvrir(context, ailleurs) },
                    modifier = Modifier.testTag("fiche-ouvrir-youtube"),
                ) { Text("Ouvrir sur ${ailleurs.nom}") }
            }
            // Without a follow, the only extra action is Suivre, and only if ActionsFiche allows
            // it.
            if (suivi == null) {
                if (fiche.suivre) {
                    OutlinedButton(
                        onClick = { suivre(e) },
                        modifier = Modifier.testTag("fiche-suivre"),
                    ) { Text("Suivre") }
                }
            } else {
                OutlinedButton(
                    onClick = { modeOuvert = true },
                    modifier = Modifier.testTag("fiche-mode"),
                ) { Text("Mode") }
                OutlinedButton(
                    onClick = { sautOuvert = true },
                    modifier = Modifier.testTag("fiche-saut"),
                ) {
                    // For example, sautDebutS = 30 gives "Début : 30 s sautées"; 0 or less falls
                    // back to the invitation text.
                    Text(
                        if (suivi.sautDebutS > 0) {
                            "Début : ${suivi.sautDebutS} s sautées"
                        } else {
                            "Sauter le début"
                        },
                    )
                }
                OutlinedButton(
                    onClick = { vitesseOuvert = true },
                    modifier = Modifier.testTag("fiche-vitesse"),
                ) { Text("Vitesse ${VitessesEmission.libelle(suivi.vitesse)}") }
                OutlinedButton(
                    onClick = { marquageOuvert = true },
                    modifier = Modifier.testTag("fiche-marquer-ecoutes"),
                ) { Text("Marquer comme écoutés") }
                // Unfollowing calls oublier directly, with no confirmation step.
                TextButton(
                    onClick = { radios.emissions.oublier(e.id) },
                    modifier = Modifier.testTag("fiche-ne-plus-suivre"),
                ) { Text("Ne plus suivre") }
            }
            // Replay is delegated to the caller's relire callback.
            if (fiche.relire) {
                TextButton(onClick = relire, modifier = Modifier.testTag("fiche-relire")) { Text("Relire") }
            }
        }
        // Priorité et blancs ne valent que si l'on suit.
        suivi?.let {
            // Turning priority on also calls remplirFile so the queue is refilled; turning it off
            // only records the change.
            LigneInterrupteur(
                "Prioritaire pour la file d'écoute",
                it.prioritaire,
                { prioritaire ->
                    radios.suivisEmissions.changerPriorite(e.id, prioritaire)
                    if (prioritaire) radios.emissions.remplirFile()
                },
                "fiche-priorite",
            )
        }
        suivi?.let {
            // The global blancsFin default is collected only while followed, and
            // ReglageBlancs.actif combines it with this follow's sansBlancs to get the shown
            // switch state.
            val defaut by radios.emissions.reglages.blancsFin.collectAsStateWithLifecycle()
            LigneInterrupteur(
                "Couper les blancs de fin",
                ReglageBlancs.actif(defaut, it.sansBlancs),
                { sans -> radios.suivisEmissions.changerBlancs(e.id, sans) },
                "fiche-blancs-fin",
            )
        }
        if (fiche.pubs) ChoixModePubs()
        // The extraits switch is controlled by the caller: it shows the passed value and reports
        // changes through changerExtraits.
        if (fiche.extraits) {
            LigneInterrupteur(
                "Afficher aussi les extraits",
                extraits,
                changerExtraits,
                "fiche-extraits",
            )
        }
    }
    // The dialogs are drawn after the Column, so they can show over the whole header; choosing a
    // mode saves it and then closes, while cancelling only closes.
    if (modeOuvert) {
        ChoixModeEmission(
            emission = e,
            actuel = suivi?.mode,
            choisir = { mode ->
                radios.suivisEmissions.changerMode(e.id, mode)
                modeOuvert = false
            },
            annuler = { modeOuvert = false },
        )
    }
    if (vitesseOuvert) {
        // The speed dialog is given only the id, name and a close callback, so any saving happens
        // inside it.
        DialogueVitesse(e.id, e.nom, onFermer = { vitesseOuvert = false })
    }
    if (marquageOuvert) {
        DialogueMarquage(
            nom = e.nom,
            appliquer = { seuil ->
                radios.emissions.marquerAvant(e.id, seuil)?.let { marquage ->
                    onMarquage(MarquageEnMasse.libelle(marquage.nombre)) {
                        radios.emissions.annulerMarquage(marquage.avant)
                    }
                }
            },
            fermer = { marquageOuvert = false },
        )
    }
    if (sautOuvert) {
        ChoixSautDebut(
            nom = e.nom,
            courant = suivi?.sautDebutS ?: 0,
            choisir = { secondes ->
                radios.suivisEmissions.changerSaut(e.id, secondes)
                sautOuvert = false
            },
            annuler = { sautOuvert = false },
        )
    }
}

/**
 * A full-width row with the label taking the remaining space and the switch at the end.
 */
@Composable
private fun LigneInterrupteur(
    libelle: String,
    reglage: Boolean,
    onChange: (Boolean) -> Unit,
    testTag: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            libelle,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The switch is controlled: it flips visibly only when onChange leads the caller to pass a
        // new reglage.
        Switch(
            checked = reglage,
            onCheckedChange = onChange,
            modifier = Modifier.testTag(testTag),
        )
    }
}
