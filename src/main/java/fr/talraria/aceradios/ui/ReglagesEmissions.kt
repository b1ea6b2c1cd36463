/*
 * Builds the settings card for followed podcasts and for episode download and playback options.
 * Every value shown is collected from flows on the app's radios object with
 * collectAsStateWithLifecycle, so each change made through a reglages or suivisEmissions call
 * comes back through its flow and recomposes the card. Three local state variables open dialogs
 * that are drawn after the card, and each dialog closes by setting its variable back to null or
 * false. Rows of numeric choices all go through the private options helper, which takes its lists
 * from the ReglagesEmissions object.
 */
package fr.talraria.aceradios.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.CatalogueEmissions
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.LectureCatalogue
import fr.talraria.aceradios.coeur.emissions.LibellesEmission
import fr.talraria.aceradios.coeur.emissions.PlanTelechargement
import fr.talraria.aceradios.coeur.emissions.ReglesEpisodes
import fr.talraria.aceradios.emissions.ReglagesEmissionsLecture
import fr.talraria.aceradios.ui.emissions.AjoutEmission
import fr.talraria.aceradios.ui.emissions.ChoixModeEmission
import fr.talraria.aceradios.ui.emissions.ChoixModePubs
import fr.talraria.aceradios.ui.emissions.ChoixSautDebut
import fr.talraria.aceradios.ui.emissions.ImageEmission
import fr.talraria.aceradios.ui.emissions.PanneauExportOpml

/**
 * Needs a Context whose radios extension gives access to the followed shows, the catalogue and the
 * global episode settings.
 */
@Composable
fun CarteEmissions() {
    val context = LocalContext.current
    val radios = context.radios
    val suivis by radios.suivisEmissions.suivis.collectAsStateWithLifecycle()
    // Le catalogue est actualisé à l'affichage de la carte s'il n'est pas
    // encore chargé ; un échec est ignoré.
    val etatCatalogue by radios.catalogueEmissions.etat.collectAsStateWithLifecycle()
    // With the key Unit, this check runs only once each time the card enters composition. It reads
    // etatCatalogue as it is at that moment, so a catalogue that becomes null later is not
    // refreshed until the card is composed again.
    LaunchedEffect(Unit) {
        if (etatCatalogue.catalogue == null) runCatching { radios.catalogueEmissions.actualiser() }
    }
    // Dialog state: a non-null value or true shows the dialog. It is kept with remember, not
    // rememberSaveable, so an open dialog is lost if the activity is recreated.
    var aChanger by remember { mutableStateOf<Emission?>(null) }
    var aSauter by remember { mutableStateOf<String?>(null) }
    var ajouter by remember { mutableStateOf(false) }

    val personnalise by radios.emissions.perso.liste
        .collectAsStateWithLifecycle()
    // A local copy of the value read in this composition, so the null test further down works on a
    // stable value.
    val catalogue: CatalogueEmissions? = etatCatalogue.catalogue

    Carte(titre = "Mes podcasts") {
        Text(
            text = "Les émissions que vous suivez (sur l'accueil, tuile « Mes podcasts »). " +
                "Ce téléphone relit leur flux une fois par jour au plus, sans télécharger " +
                "aucun son ; le site ne lit jamais ces flux.",
            style = MaterialTheme.typography.bodySmall,
        )
        // With an empty list only this message appears; the loop below then draws nothing.
        if (suivis.isEmpty()) {
            Text(
                "Aucune émission suivie.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // One block per followed show, in the order of the suivis list. trouver can return null,
        // and every label then falls back to suivi.id.
        for (suivi in suivis) {
            val emission = radios.emissions.trouver(suivi.id)
            val copie = radios.emissions.copie(suivi.id)
            // The test tag includes the id, so each show's block can be found on its own, e.g.
            // reglages-emission-abc for id abc.
            Column(
                modifier = Modifier.fillMaxWidth().testTag("reglages-emission-${suivi.id}"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ImageEmission(
                        url = emission?.image,
                        nom = emission?.nom ?: suivi.id,
                        modifier = Modifier.size(44.dp),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            emission?.nom ?: suivi.id,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            EmissionsDeDepart.libelle(suivi.mode),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The remaining count is worked out from the follow entry together with
                        // the copie's gardes; LibellesEmission does the formatting.
                        Text(
                            LibellesEmission.restants(suivi, copie.gardes),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            LibellesEmission.etat(copie),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { Navigation.ouvrir(Destination.ficheEmission(suivi.id)) },
                        modifier = Modifier.testTag("emission-ouvrir-${suivi.id}"),
                    ) { Text("Ouvrir") }
                    // If the show is not found, a minimal Emission is built from the id alone, so
                    // the mode dialog can still open for a show that is followed but unknown.
                    OutlinedButton(
                        onClick = { aChanger = emission ?: Emission(suivi.id, suivi.id, null, "", "", null, LectureCatalogue.AU_CHOIX, ReglesEpisodes()) },
                        modifier = Modifier.testTag("emission-mode-${suivi.id}"),
                    ) { Text("Comment m'avertir") }
                    OutlinedButton(
                        onClick = { aSauter = suivi.id },
                        modifier = Modifier.testTag("emission-saut-${suivi.id}"),
                    ) {
                        val sec = suivi.sautDebutS
                        // Minutes and zero-padded seconds: 95 s gives 95/60 = 1 and 95%60 = 35, so
                        // "1:35"; 65 s gives "1:05". Any value of 0 or less shows "aucun".
                        Text(if (sec > 0) "Début sauté : %d:%02d".format(sec / 60, sec % 60) else "Début sauté : aucun")
                    }
                    // Only calls arreter. The block disappears once the suivis flow no longer
                    // lists this id.
                    OutlinedButton(
                        onClick = { radios.suivisEmissions.arreter(suivi.id) },
                        modifier = Modifier.testTag("emission-arreter-${suivi.id}"),
                    ) { Text("Arrêter") }
                }
            }
        }

        Button(
            onClick = { Navigation.ouvrir(Ecran.EMISSIONS) },
            modifier = Modifier.testTag("emission-ouvrir-ecran"),
        ) { Text("Découvrir et ajouter des émissions") }

        OutlinedButton(
            onClick = { ajouter = true },
            modifier = Modifier.testTag("emission-ajouter"),
        ) { Text("Ajouter une émission par son adresse") }
        PanneauExportOpml()

        // The notice shows only when there is neither a loaded catalogue nor a personal list; if
        // either one exists, it stays hidden.
        if (catalogue == null && personnalise.isEmpty()) {
            Text(
                "La liste des émissions n'est pas disponible pour l'instant : " +
                    "l'annuaire et l'adresse d'un flux restent possibles.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        val proposions by radios.emissions.reglages.proposerAjouts.collectAsStateWithLifecycle()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Proposer mes ajouts au catalogue", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Quand vous ajoutez une émission (adresse, annuaire, fichier OPML), " +
                        "seule l'adresse de son flux est envoyée au site, pour qu'elle " +
                        "puisse rejoindre le catalogue. Rien d'autre : ni votre liste, " +
                        "ni vos écoutes.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // checked is bound to the collected flow and not to local state, so the switch changes
            // position only after changerProposerAjouts updates proposerAjouts. The method
            // reference receives the new Boolean directly.
            Switch(
                checked = proposions,
                onCheckedChange = radios.emissions.reglages::changerProposerAjouts,
                modifier = Modifier.testTag("emission-proposer-ajouts"),
            )
        }

        val wifi by radios.emissions.reglages.wifiSeulement.collectAsStateWithLifecycle()
        val placeMo by radios.emissions.reglages.tailleMo.collectAsStateWithLifecycle()
        // Collected here but used only by the last row of options, which sets the reported-ad
        // offset.
        val scoring by radios.emissions.reglages.signalementS.collectAsStateWithLifecycle()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Télécharger en Wi-Fi seulement", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Un épisode est téléchargé avant d'être lu. Avec ce réglage, jamais " +
                        "sur données mobiles : l'épisode se lit alors en flux.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Same pattern as the switch above: the displayed state follows wifiSeulement, and
            // changerWifiSeulement receives the new value.
            Switch(
                checked = wifi,
                onCheckedChange = radios.emissions.reglages::changerWifiSeulement,
                modifier = Modifier.testTag("emission-wifi-seulement"),
            )
        }

        val blancsFin by radios.emissions.reglages.blancsFin.collectAsStateWithLifecycle()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Couper les blancs de fin", style = MaterialTheme.typography.titleSmall)
                Text(
                    "L'épisode suivant démarre dès que le son s'arrête, sans attendre " +
                        "le silence qui clôt le fichier. Seulement pour un épisode " +
                        "téléchargé ; chaque émission peut en décider autrement (sa fiche).",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Global default only; the text tells the user that each show's own page can override
            // it.
            Switch(
                checked = blancsFin,
                onCheckedChange = radios.emissions.reglages::changerBlancsFin,
                modifier = Modifier.testTag("emission-blancs-fin"),
            )
        }

        Text("Place pour les épisodes téléchargés", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current placeMo value is drawn as a filled button. Tags join the prefix and the
            // value, so the value 500 would give emission-taille-500.
            options(ReglagesEmissions.TAILLES_MO, placeMo, { "$it Mo" }, radios.emissions.reglages::changerTailleMo, "emission-taille-")
        }
        Text(
            "Les épisodes écoutés sont supprimés après 7 jours.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Both jump directions offer the same SAUTS_S list but are stored in separate flows, so
        // back and forward can differ, e.g. 10 s back and 30 s forward.
        val sautAvant by radios.emissions.reglages.sautAvantS.collectAsStateWithLifecycle()
        val sautArriere by radios.emissions.reglages.sautArriereS.collectAsStateWithLifecycle()
        Text("Sauts pendant un épisode : en arrière", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options(ReglagesEmissions.SAUTS_S, sautArriere, { "$it s" }, radios.emissions.reglages::changerSautArriereS, "emission-saut-arriere-")
        }
        Text("Sauts pendant un épisode : en avant", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options(ReglagesEmissions.SAUTS_S, sautAvant, { "$it s" }, radios.emissions.reglages::changerSautAvantS, "emission-saut-avant-")
        }

        // The sentence is completed by the second values on the buttons below, e.g. 15 s before
        // the position.
        Text("« C'était une pub » : la pub signalée commence avant la position de", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options(ReglagesEmissions.SCORINGS_S, scoring, { "$it s" }, radios.emissions.reglages::changerSignalementS, "emission-scoring-")
        }

        ChoixModePubs()
    }

    // Dialogs are placed after the Carte call, not inside it. modeCourant is null if the show is
    // no longer followed, and it is passed on as it is.
    aChanger?.let { emission ->
        val modeCourant = radios.suivisEmissions.suivi(emission.id)?.mode
        ChoixModeEmission(
            emission = emission,
            actuel = modeCourant,
            choisir = { mode ->
                radios.suivisEmissions.changerMode(emission.id, mode)
                aChanger = null
            },
            annuler = { aChanger = null },
        )
    }
    // The trailing lambda is what AjoutEmission calls to close itself; it resets the flag.
    if (ajouter) AjoutEmission { ajouter = false }
    // courant falls back to 0 when the id is no longer followed, which is the value the card shows
    // as "aucun".
    aSauter?.let { id ->
        val emission = radios.emissions.trouver(id)
        ChoixSautDebut(
            nom = emission?.nom ?: id,
            courant = radios.suivisEmissions.suivi(id)?.sautDebutS ?: 0,
            choisir = { s ->
                radios.suivisEmissions.changerSaut(id, s)
                aSauter = null
            },
            annuler = { aSauter = null },
        )
    }
}

/** Les valeurs proposées par les rangées d'options de la carte. */
private object ReglagesEmissions {
    /**
     * TAILLES_MO and SCORINGS_S are taken from the download plan and playback settings, so the
     * card offers the same values those modules use. SAUTS_S is defined only here.
     */
    val TAILLES_MO = PlanTelechargement.TAILLES_MO
    val SAUTS_S = listOf(5, 10, 15, 30, 45, 60)
    val SCORINGS_S = ReglagesEmissionsLecture.SIGNALEMENTS_S
}

/** Une rangée de choix : la valeur [courante] est pleine, les autres au trait. */
@Composable
private fun FlowRowScope.options(
    valeurs: List<Int>,
    courante: Int,
    libelle: (Int) -> String,
    changer: (Int) -> Unit,
    prefixeTag: String,
) {
    // Buttons appear in list order. If courante is not in valeurs, every button is outlined.
    // Clicking the current value calls changer again with that same value. A value listed twice
    // would produce two buttons with the same tag.
    for (v in valeurs) {
        val modifier = Modifier.testTag("$prefixeTag$v")
        if (v == courante) Button(onClick = { changer(v) }, modifier = modifier) { Text(libelle(v)) }
        else OutlinedButton(onClick = { changer(v) }, modifier = modifier) { Text(libelle(v)) }
    }
}
