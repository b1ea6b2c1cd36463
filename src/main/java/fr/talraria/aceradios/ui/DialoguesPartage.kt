/*
 * Shows two Compose dialogs for shared tracks. The first lets the user review an incoming
 * ResultatPartage and either like it or add it to the history of the station that is playing. The
 * second lists the playing track and the liked tracks so one can be chosen for the share
 * identified by id. Both read view model and playback flows with lifecycle awareness. Each closes
 * by setting modele.titrePartage or modele.lienPartage back to null.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.PartageTitre
import fr.talraria.aceradios.coeur.ResultatPartage
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.lecture.EtatLecture

/**
 * Permet de relire et corriger un titre reçu d'une source externe avant de l'aimer. Si une radio
 * joue et que l'association est possible, le titre peut aussi être ajouté à son historique.
 */
@Composable
fun DialogueTitrePartage(modele: RadiosViewModel, r: ResultatPartage, telecommande: Telecommande) {
    // Both fields are keyed on r, so a new share resets what was typed. A missing titre starts
    // both fields empty.
    var artiste by remember(r) { mutableStateOf(r.titre?.artiste ?: "") }
    var titre by remember(r) { mutableStateOf(r.titre?.titre ?: "") }
    val telEtat by telecommande.etat.collectAsStateWithLifecycle()
    // If the catalogue is still null, station stays null and association is impossible.
    val catalogue = modele.catalogue.collectAsStateWithLifecycle().value.catalogue
    // La radio n'est retenue que si le lecteur joue encore.
    val station = telEtat.stationId
        .takeIf { telEtat.joue }
        ?.let { catalogue?.station(it) }
    // Association possible : une radio en lecture et une identification externe acceptée.
    val associable = station != null && PartageTitre.associable(
        EtatLecture.identificationExterne, System.currentTimeMillis(), true
    )
    // This is rebuilt on each recomposition from trimmed input, so both actions receive text such
    // as "Daft Punk" from "  Daft Punk ".
    val titreSaisi = Titre(artiste.trim(), titre.trim())
    // Only the title must be non-blank, so a track can be liked with an empty artist.
    val aimer = Choix(
        libelle = if (associable) "Seulement aimer" else "Ajouter aux titres aimés",
        actif = titre.isNotBlank()
    ) {
        modele.aimerPartage(titreSaisi, r.source, r.videoYouTube)
    }
    // When association is possible, "Ajouter" is listed before the like action. Otherwise liking
    // is the only choice.
    val choix = if (associable) listOf(
        // Association explicite à la radio qui joue.
        Choix(
            libelle = "Ajouter",
            actif = titre.isNotBlank()
        ) { modele.associerPartage(station!!.id, titreSaisi) },
        aimer
    ) else listOf(aimer)
    // The header is picked in priority order: the playing station if associable, then the
    // recognised source, then a generic prompt.
    DialogueChoix(
        when {
            // associable is true only when station is non-null, which the !! here relies on.
            associable -> "Ajouter à l'historique de ${station!!.nom} ?"
            r.reconnu -> "Titre reçu de ${r.source}"
            else -> "Ajouter un titre"
        },
        { modele.titrePartage.value = null },
        choix,
        annuler = "Annuler"
    ) {
        // The hints form one else-if chain, so only the first matching case among capture,
        // unrecognised, weak and doubtful is shown.
        if (r.capture) Text(
            "Capture reçue : saisissez l'artiste et le titre.",
            style = MaterialTheme.typography.bodyMedium
        )
        else if (!r.reconnu) Text(
            "Aucun titre reconnu automatiquement : copiez l'artiste et le titre depuis le " +
                "texte reçu ci-dessous.",
            style = MaterialTheme.typography.bodyMedium
        )
        else if (r.faible) Text(
            "Titre deviné à partir du texte reçu : vérifiez et complétez l'artiste.",
            style = MaterialTheme.typography.bodyMedium
        )
        else if (r.douteux) Text(
            "Vérifiez l'ordre : l'artiste et le titre sont peut-être inversés.",
            style = MaterialTheme.typography.bodySmall
        )
        // Input is cut to 200 characters, so a longer paste keeps only its first 200.
        OutlinedTextField(
            value = titre,
            onValueChange = { titre = it.take(200) },
            label = { Text("Titre du morceau") },
            singleLine = true
        )
        OutlinedTextField(
            value = artiste,
            onValueChange = { artiste = it.take(200) },
            label = { Text("Artiste") },
            singleLine = true
        )
        // Permute artiste et titre.
        TextButton(onClick = { val temp = artiste; artiste = titre; titre = temp }) {
            // The swap goes through a temporary value so the old artist is not lost.
            Text("Inverser artiste / titre")
        }
        // The raw received text appears only when it holds more than whitespace.
        if (r.brut.isNotBlank()) {
            // Texte reçu, sélectionnable pour copie manuelle.
            Text("Texte reçu :", style = MaterialTheme.typography.labelMedium)
            SelectionContainer { TexteBrut(r) }
        }
    }
}

/** Choix d'un titre (en cours ou aimé) pour le partage identifié par [id]. */
@Composable
fun DialoguePartage(modele: RadiosViewModel, id: String) {
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    // This is the shared playback state, not the view model. It updates while the dialog is open.
    val enCours by EtatLecture.titre.collectAsStateWithLifecycle()
    AlertDialog(
        onDismissRequest = { modele.lienPartage.value = null },
        title = { Text("Partager un titre") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // The current-track row is added only when playback has a title.
                enCours?.titre?.let { t ->
                    item { TitreCourantItem(modele, id, t) }
                }
                // Rows are keyed by each liked track's cle, so they keep their identity as the
                // list changes. LazyColumn requires these keys to be unique.
                items(aimes.size, key = { aimes[it].cle }) { i ->
                    LigneTitreAime(aimes, modele, id, i)
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { modele.lienPartage.value = null }) { Text("Fermer") } }
    )
}
