/*
 * Settings cards for playback, built in Compose. Each card collects a flow with
 * collectAsStateWithLifecycle, so it recomposes when the stored setting changes, and each control
 * writes its change back through a single changer call. The standby-sound card reads from and
 * writes to the RadiosViewModel, always passing a whole copy of the settings object. The timer,
 * preloading and screen-on cards read from and write to getRadios(context).reglages directly. No
 * card keeps local state, so what each one shows always follows the collected flow.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.ModeEcranAllume
import fr.talraria.aceradios.coeur.ModePrechargement
import fr.talraria.aceradios.coeur.ModePub
import fr.talraria.aceradios.lecture.JournalPrechargement
import kotlin.math.roundToInt

/**
 * Every control here builds a new value with attente.copy from the snapshot read at this
 * composition and hands it to changerAttente, changing one field and keeping the rest. What
 * appears on screen only moves once the reglagesAttente flow emits the new value.
 */
@Composable
internal fun CarteSonAttente(modele: RadiosViewModel) {
    val attente by modele.reglagesAttente.collectAsStateWithLifecycle()
    val sons by modele.sons.collectAsStateWithLifecycle()
    // Charge la liste des sons si elle est encore vide.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time the card enters composition and
        // does not run again when sons changes. If the list is still empty after the refresh,
        // nothing retries until the card is composed afresh.
        if (sons.isEmpty()) {
            modele.actualiserSons()
        }
    }
    Carte("Son d'attente") {
        Text(
            "Pendant une reconnexion, une musique d'attente joue à la place de la " +
                "radio ; fondu à la reprise. La publicité d'accroche n'est plus " +
                "masquée : le préchargement de la station suivante la laisse défiler " +
                "en silence.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Sans lecteur musical (acé myMusic), la musique libre de droits (CC BY) " +
                "du site joue en boucle ; avec lui, c'est lui qui choisit les titres " +
                "d'attente (liste `attente_coupure`).",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Interrupteur(
            "Pendant une reconnexion",
            attente.surReconnexion,
        ) { modele.changerAttente(attente.copy(surReconnexion = it)) }
        Text("Pendant les pubs", style = MaterialTheme.typography.labelLarge)
        Text(
            "Pubs repérées pendant l'écoute (métadonnées, repères HLS, empreintes " +
                "signalées) ; l'accroche n'est jamais masquée.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // There is one row per ModePub entry, in declaration order, so adding an enum value adds a
        // choice here with no other change.
        for (mode in ModePub.entries) {
            // The row is selectable and the RadioButton has its own onClick, and both make the
            // same call, so a tap anywhere on the row or on the button selects the same mode.
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = attente.modePub == mode) {
                        modele.changerAttente(attente.copy(modePub = mode))
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = attente.modePub == mode,
                    onClick = { modele.changerAttente(attente.copy(modePub = mode)) },
                )
                // The "(par défaut)" suffix is display text attached to RIEN only. It does not set
                // or check the value actually used when nothing has been chosen.
                Text(
                    mode.libelle +
                        if (mode == ModePub.RIEN) " (par défaut)" else "",
                )
            }
        }
        // String.format uses the default locale, and the replace turns a dot into a comma for
        // locales that use one. For example, 2.5 is shown as "2,5 s".
        Text(
            "Délai avant le son : ${"%.1f".format(attente.delai).replace('.', ',')} s",
            style = MaterialTheme.typography.labelLarge,
        )
        // The range 0–10 with 19 steps gives 21 stops, 0.5 s apart. The handler also rounds to the
        // nearest half: 3.26 × 2 = 6.52, which rounds to 7, and 7 / 2.0 = 3.5. This means a stored
        // value is always a multiple of 0.5.
        Slider(
            value = attente.delai.toFloat(),
            onValueChange = { modele.changerAttente(attente.copy(delai = (it * 2).roundToInt() / 2.0)) },
            valueRange = 0f..10f,
            steps = 19,
        )
        // Volume is stored from 0 to 1 and shown as a rounded percentage, so 0.456 becomes 45.6
        // and is shown as "46 %".
        Text(
            "Volume : ${(attente.volume * 100).roundToInt()} %",
            style = MaterialTheme.typography.labelLarge,
        )
        Slider(
            value = attente.volume,
            onValueChange = { modele.changerAttente(attente.copy(volume = it)) },
            valueRange = 0f..1f,
        )
        Text("Son", style = MaterialTheme.typography.labelLarge)
        // The list of choices is "aleatoire" first, then each loaded sound by its id, then
        // "aucun". A chip shows as selected when attente.son equals its id, so a stored id that
        // matches none of these leaves every chip unselected.
        val choix = buildList {
            add("aleatoire" to "Aléatoire")
            for (son in sons) {
                add(son.id to son.titre)
            }
            add("aucun" to "Aucun")
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((id, libelle) in choix) {
                FilterChip(
                    selected = attente.son == id,
                    onClick = { modele.changerAttente(attente.copy(son = id)) },
                    label = { Text(libelle) },
                )
            }
        }
        // Credits appear only once sounds have loaded, one line per sound in the same order as the
        // chips.
        if (sons.isNotEmpty()) {
            Text(
                sons.joinToString("\n") { it.credit },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// --- Minuterie d'arrêt --------------------------------------------------------------------

@Composable
internal fun CarteMinuterie() {
    // The timer card holds a single switch for whether to offer the last duration used. The text
    // above it only describes the timer's behaviour; it does not configure it.
    val context = LocalContext.current
    val reglages = getRadios(context).reglages
    val proposer by reglages.minuterieProposer.collectAsStateWithLifecycle()
    Carte("Minuterie d'arrêt") {
        Text(
            "Écran Lecture → Minuterie : 15 à 90 min, fin du morceau en cours ou " +
                "durée personnalisée (1 à 600 min). Compte à rebours dans la " +
                "notification et en voiture, « +15 min » et « Annuler » ; le volume " +
                "baisse sur les 30 dernières secondes. Arrêter soi-même la lecture " +
                "annule la minuterie.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The switch shows minuterieProposer as it is collected and passes the new boolean
        // straight to changerMinuterieProposer.
        Interrupteur(
            "Proposer la dernière durée utilisée",
            proposer,
        ) { reglages.changerMinuterieProposer(it) }
    }
}

// --- Préchargement de la station suivante --------------------------------------------------

@Composable
internal fun CartePrechargement() {
    // The preloading card shows the current state from JournalPrechargement and one radio row per
    // ModePrechargement entry. Both the row and its button call changerPrechargement.
    val context = LocalContext.current
    val reglages = getRadios(context).reglages
    val mode by reglages.prechargement.collectAsStateWithLifecycle()
    Carte("Précharger la station suivante") {
        Text(
            "Quand un ⏭ est probable, la station que ⏭ lancerait joue en " +
                "silence, sans focus audio, avec 30 s de mémoire tampon au plus : " +
                "son accroche défile pendant ce temps et ⏭ fait entendre aussitôt " +
                "le direct, avec son titre et sa pochette. Écran allumé : après un " +
                "geste (toucher, bouton de la notification), et jusqu'à 2 min sans " +
                "geste. Android Auto connecté : toujours. Écran éteint : seulement " +
                "juste après un ⏭ (2 min), sinon un seul flux est reçu et décodé ; " +
                "le premier ⏭ du casque est alors un peu moins rapide. Rien n'est " +
                "envoyé au site pour la station préparée ; elle est libérée à la " +
                "pause, à l'arrêt, au changement de station et à l'extinction de " +
                "l'écran. Consommation quand elle tourne : le débit du flux en " +
                "continu, environ 1 Mo par minute (128 kbit/s). « Toujours » en " +
                "données mobiles : 2 min de lecture silencieuse, puis pause jusqu'au " +
                "⏭. « Jamais » : aucun second flux.",
            style = MaterialTheme.typography.bodySmall,
        )
        // État du préchargement, avec le nom de la station lu à l'affichage
        // (l'identifiant si la station est inconnue du catalogue).
        val etat by JournalPrechargement.etat.collectAsStateWithLifecycle()
        val radios = getRadios(LocalContext.current)
        // The lookup also falls back to the id when the catalogue itself is still null, not only
        // when the station is missing from it. Because of this fallback, the label never waits for
        // the catalogue to load.
        val libelle = etat.libelle { id -> radios.catalogue.catalogue?.station(id)?.nom ?: id }
        Text(libelle, style = MaterialTheme.typography.labelLarge)
        for (choix in ModePrechargement.entries) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = mode == choix) {
                        reglages.changerPrechargement(choix)
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = mode == choix,
                    onClick = { reglages.changerPrechargement(choix) },
                )
                // As with the other cards, only WIFI gets the "(par défaut)" label, and the label
                // is text alone.
                Text(
                    choix.libelle +
                        if (choix == ModePrechargement.WIFI) " (par défaut)" else "",
                )
            }
        }
    }
}

// --- Écran allumé pendant la lecture -------------------------------------------------------

@Composable
internal fun CarteEcranAllume() {
    // The screen-on card combines a mode, one row per ModeEcranAllume entry, with a separate
    // "charging only" switch. The two come from separate flows and are changed through separate
    // calls.
    val context = LocalContext.current
    val reglages = getRadios(context).reglages
    val mode by reglages.ecranAllume.collectAsStateWithLifecycle()
    val charge by reglages.ecranAllumeCharge.collectAsStateWithLifecycle()
    Carte("Garder l'écran allumé pendant la lecture") {
        for (choix in ModeEcranAllume.entries) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = mode == choix) {
                        reglages.changerEcranAllume(choix)
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = mode == choix,
                    onClick = { reglages.changerEcranAllume(choix) },
                )
                Text(
                    choix.libelle +
                        if (choix == ModeEcranAllume.JAMAIS) " (par défaut)" else "",
                )
            }
        }
        // The switch stays enabled whatever the mode, including JAMAIS, and its value is stored
        // independently of the mode.
        Interrupteur(
            "Seulement en charge",
            charge,
        ) { reglages.changerEcranAllumeCharge(it) }
        // This text describes when the screen goes back to sleep. That behaviour is handled
        // outside this card, which only stores the two settings.
        Text(
            "Seulement pendant une lecture en cours, appli ouverte : l'écran se " +
                "met de nouveau en veille à la pause, à l'arrêt, à la minuterie, en " +
                "quittant l'écran concerné ou au débranchement. Sans effet en " +
                "arrière-plan, dans Android Auto ni sur l'écran verrouillé.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
