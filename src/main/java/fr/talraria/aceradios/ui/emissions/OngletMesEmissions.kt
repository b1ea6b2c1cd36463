/*
 * Shows the followed programmes as an adaptive grid, with a sort choice, a selection mode for
 * building groups and a banner offering to group news programmes. OngletMesEmissions collects the
 * follows, personal programmes, catalogue state and group-store state from the app object.
 * Whenever one of these keys or valeur changes, it reloads the rows and group infos on the IO
 * dispatcher through chargerDonnees. The results are sorted and turned into grid elements. A
 * non-empty selection replaces the proposal banner with a selection bar and makes card taps toggle
 * the selection. CarteMonEmission draws one programme and MenuMonEmission its dropdown, whose
 * actions call the follow and programme services directly.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.ElementMesEmissions
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.GroupeEmissions
import fr.talraria.aceradios.coeur.emissions.GroupesJournaux
import fr.talraria.aceradios.coeur.emissions.InfoGroupe
import fr.talraria.aceradios.coeur.emissions.LigneMonEmission
import fr.talraria.aceradios.coeur.emissions.MesEmissions
import fr.talraria.aceradios.coeur.emissions.ModeGroupe
import fr.talraria.aceradios.coeur.emissions.TriMesEmissions
import fr.talraria.aceradios.coeur.emissions.VitessesEmission
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.emissions.ServiceGroupes
import fr.talraria.aceradios.coeur.emissions.sansSon
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.LocalTelecommande
import fr.talraria.aceradios.ui.Navigation
import java.util.UUID

/**
 * « Mes émissions » : grille des émissions suivies, avec leurs groupes, les journaux proposés et le choix du tri.
 * Un changement de [valeur] fait recharger la liste.
 */
@Composable
fun OngletMesEmissions(
    ouvrirFiche: (String) -> Unit,
    versDecouvrir: () -> Unit,
    versFile: () -> Unit,
    valeur: Int,
) {
    // The app object obtained here feeds every flow below and is passed down to the data loading.
    val radios = getRadios(LocalContext.current)
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values are frozen while the tab is in the background.
    val suivis by radios.suivisEmissions.suivis.collectAsStateWithLifecycle()
    val persos by radios.emissions.perso.liste.collectAsStateWithLifecycle()
    val rafraichissement by radios.catalogueEmissions.etat.collectAsStateWithLifecycle()
    // Holds the sort's code rather than the enum; TriMesEmissions.de turns it back into a sort on
    // every recomposition.
    var ordre by rememberSaveable { mutableStateOf(TriMesEmissions.MON_ORDRE.code) }
    val tri = TriMesEmissions.de(ordre)
    // Rows and group infos use plain remember, so after a recreation they start empty until the
    // effect below has reloaded them.
    var lignes by remember { mutableStateOf<List<LigneMonEmission>>(emptyList()) }
    var groupes by remember { mutableStateOf<List<InfoGroupe>>(emptyList()) }
    /* L'état des groupes, quand un dépôt de groupes existe. */
    val serviceGroupes = radios.emissions.serviceGroupes
    // Null when there is no group service or no store; that null is also an effect key, and it
    // leaves the news proposals empty.
    val etatGroupes = serviceGroupes?.depot?.etat?.collectAsStateWithLifecycle()?.value
    /* Les suivis servent de clé : on recharge quand ils changent, comme les
     * émissions perso, le catalogue, [valeur] ou l'état des groupes. Le chargement se fait hors du thread principal. */
    val suivisCopie = suivis
    // The time of the last check lives in CopieFlux, not in the suivis, so a check alone leaves
    // the key equal and does not restart loading. A change to any key
    // cancels the running load and starts a new one.
    LaunchedEffect(suivisCopie, persos, rafraichissement.catalogue, valeur, etatGroupes) {
        // Results come back through the two callbacks, the rows first and then the groups, which
        // are written straight into the remembered state.
        withContext(Dispatchers.IO) {
            chargerDonnees(
                serviceGroupes, suivis, radios,
                onLignes = { lignes = it },
                onGroupes = { groupes = it },
            )
        }
    }
    // Rows are sorted before they reach MesEmissions.elements, so the order it receives follows
    // the chosen sort; the result is recomputed only when rows, sort or groups change.
    val elements = remember(lignes, tri, groupes) { MesEmissions.elements(MesEmissions.trier(lignes, tri), groupes) }
    /* La sélection d'émissions à regrouper et le groupe en cours d'édition. */
    var selection by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    // A non-null value opens DialogueGroupe. It is not saveable, so a recreation closes the dialog
    // while the saveable selection survives.
    var groupeEnCours by remember { mutableStateOf<GroupeEmissions?>(null) }
    // Toggles one id: with ["a", "b"], toggling "a" gives ["b"] and toggling "c" gives ["a", "b",
    // "c"].
    val basculer: (String) -> Unit = { id ->
        selection = if (id in selection) selection - id else selection + id
    }
    /* Regroupements par journal proposés parmi les émissions suivies, ni acceptés ni déclinés. */
    val proposes = remember(lignes, etatGroupes) {
        // Programmes already in a group and declined news groups are excluded from the proposals;
        // both default to empty lists.
        val actuels = etatGroupes?.groupes.orEmpty()
        val declines = etatGroupes?.declines.orEmpty()
        // Without a group state, let yields null and orEmpty turns it into an empty list, so no
        // proposal is shown.
        etatGroupes?.let {
            // The station name lookup returns null while the catalogue is not loaded.
            GroupesJournaux.proposes(lignes.map { l -> l.emission }, actuels, declines) { id ->
                radios.catalogue.catalogue?.station(id)?.nom
            }
        }.orEmpty()
    }
    /* Les journaux proposés dont on a déplié la liste des émissions. */
    var ouverts by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 12.dp)) { BandeauNouveauxFile(versFile) }
        // While programmes are selected, the selection bar takes the place of the proposal banner.
        if (selection.isNotEmpty()) {
            BarreSelection(selection.size, {
                // A UUID string starts with an 8-hex-digit block, so the name is "g-" followed by
                // exactly those 8 hex digits.
                val nom = "g-" + UUID.randomUUID().toString().take(8)
                // This only opens the dialog on a new group built from the selection; nothing is
                // saved yet.
                groupeEnCours = GroupeEmissions(nom, "", selection, ModeGroupe.DERNIER)
            }, { selection = emptyList() })
        } else {
            /* On ne propose qu'un regroupement de journaux à la fois. */
            proposes.firstOrNull()?.let { groupe ->
                Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                    // Accept saves the proposed group as is. Decline records its station, and only
                    // when GroupesJournaux.station finds one.
                    BandeauJournauxProposes(
                        groupe,
                        { serviceGroupes?.depot?.enregistrer(groupe) },
                        { GroupesJournaux.station(groupe)?.let { serviceGroupes?.depot?.declinerJournaux(it) } },
                    )
                }
            }
        }
        // The dialog gets an id-to-name map built from the current rows. Dismissing it only closes
        // it and keeps the selection.
        groupeEnCours?.let { en ->
            DialogueGroupe(
                en,
                lignes.associate { it.emission.id to it.emission.nom },
                { groupeEnCours = null },
                {
                    // Without a group service nothing is saved, yet the dialog still closes and
                    // the selection is cleared.
                    serviceGroupes?.depot?.enregistrer(it)
                    groupeEnCours = null
                    selection = emptyList()
                },
            )
        }
        /* Le choix du tri. */
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Trier :", style = MaterialTheme.typography.labelLarge)
            // One chip per sort entry; each test tag carries the sort's code.
            TriMesEmissions.entries.forEach { option ->
                FilterChip(
                    selected = option == tri,
                    onClick = { ordre = option.code },
                    label = { Text(option.libelle, maxLines = 1) },
                    modifier = Modifier.testTag("tri-${option.code}"),
                )
            }
        }
        // The empty message depends on the follows, not on the loaded rows, so right after a
        // follow the grid appears empty until the load ends.
        if (suivis.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Vous ne suivez encore aucune émission.",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "Choisissez-en dans l'onglet Découvrir, ou ajoutez-en une depuis l'annuaire, une adresse ou un fichier OPML.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(onClick = versDecouvrir, modifier = Modifier.testTag("mes-emissions-decouvrir")) {
                    Text("Découvrir des émissions")
                }
            }
        } else {
            // Adaptive columns fit as many 168dp cells as the width allows. For example, 411dp
            // minus 24dp of padding leaves 387dp, and (387 + 10) / (168 + 10) gives 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(168.dp),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize().testTag("liste-mes-emissions"),
            ) {
                /* Une case par émission seule, par groupe ou par journaux proposés ; la liste dépliée d'un journal
                 * occupe toute la largeur. */
                elements.forEach { element ->
                    when (element) {
                        is ElementMesEmissions.Simple -> {
                            // Keying on element.cle keeps each cell's state attached to its
                            // element when the sort changes.
                            item(key = element.cle) {
                                // The move up and move down entries are only offered in the user's
                                // own order.
                                CarteMonEmission(
                                    element.ligne, tri == TriMesEmissions.MON_ORDRE,
                                    ouvrirFiche = { ouvrirFiche(element.ligne.emission.id) },
                                    choisie = element.ligne.emission.id in selection,
                                    enRegroupement = selection.isNotEmpty(),
                                    basculer = { basculer(element.ligne.emission.id) },
                                )
                            }
                        }
                        is ElementMesEmissions.Groupe -> item(key = element.cle) {
                            // Tapping a group card opens the dialog on the existing group for
                            // editing.
                            CarteGroupe(element.info) { groupeEnCours = element.info.groupe }
                        }
                        is ElementMesEmissions.Journaux -> {
                            // Read outside the item lambdas, so the card and the unfolded list
                            // below agree on the same state.
                            val deplie = element.groupe in ouverts
                            item(key = element.cle) {
                                CarteJournaux(element, deplie) {
                                    // Folds the card if it was open, unfolds it otherwise.
                                    ouverts = if (deplie) ouverts - element.groupe else ouverts + element.groupe
                                }
                            }
                            if (deplie) {
                                // The "liste-" prefix keeps this key distinct from the card's own
                                // key, since a lazy grid rejects duplicate keys. maxLineSpan makes
                                // the list span the whole row.
                                item(key = "liste-${element.cle}", span = { GridItemSpan(maxLineSpan) }) {
                                    ListeJournaux(element.lignes, ouvrirFiche)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * La carte d'une émission suivie : un appui l'écoute (ou ouvre sa fiche si elle est sans son, ou la coche pendant un
 * regroupement), un appui long ou le bouton ouvre son menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CarteMonEmission(
    ligne: LigneMonEmission,
    ordrePerso: Boolean,
    ouvrirFiche: () -> Unit,
    choisie: Boolean,
    enRegroupement: Boolean,
    basculer: () -> Unit,
) {
    // The app object is only handed on to the menu here.
    val radios = getRadios(LocalContext.current)
    val telecommande = LocalTelecommande.current
    var menu by remember { mutableStateOf(false) }
    val emission = ligne.emission
    // Builds the accessibility summary. For 3 unheard episodes, a priority follow and a speed of
    // 1.5, it reads "3 épisodes non écoutés, <mode>, prioritaire, <speed>". Zero unheard episodes
    // or a speed of exactly 1.0 drops that part.
    val resume = listOfNotNull(
        ligne.nonEcoutes.takeIf { it > 0 }?.let { n ->
            if (n > 1) "$n épisodes non écoutés" else "1 épisode non écouté"
        },
        EmissionsDeDepart.libelle(ligne.suivi.mode),
        if (ligne.suivi.prioritaire) "prioritaire" else null,
        ligne.suivi.vitesse.takeIf { it != 1.0 }?.let { VitessesEmission.libelle(it) },
    ).joinToString(", ")
    Card(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = { menu = true },
                onClick = {
                    when {
                        // Selection mode wins over the other tap actions. A programme without
                        // sound opens its sheet through Navigation rather than through
                        // ouvrirFiche. Otherwise it plays, and does nothing when no remote is
                        // provided.
                        enRegroupement -> basculer()
                        emission.sansSon -> Navigation.ouvrir(Destination.ficheEmission(emission.id))
                        else -> telecommande?.ecouterEmission(emission)
                    }
                },
            )
            .semantics {
                contentDescription = emission.nom
                // A selected card's state description starts with its selection, then the summary.
                stateDescription = (if (choisie) "choisie pour un groupe, " else "") + resume
            }
            .testTag("mon-emission-${emission.id}"),
        colors = if (choisie) {
            // Selected cards take the primary container colour as their visual mark.
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        } else {
            CardDefaults.cardColors()
        },
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Receives the count of unheard episodes along with the image and name.
            VisuelAvecPastille(emission.image, emission.nom, ligne.nonEcoutes)
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f).padding(top = 4.dp)) {
                    TexteCarte(emission.nom, 2, true)
                    // The station line is only shown when a station name was resolved.
                    ligne.nomStation?.let { TexteCarte(it) }
                }
                Box {
                    IconButton(
                        onClick = { menu = true },
                        modifier = Modifier.testTag("emission-menu-${emission.id}"),
                    ) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Actions pour ${emission.nom}")
                    }
                    // Placing the menu in the same Box as the button anchors the dropdown to it.
                    // "Regrouper" receives basculer, so it adds this programme to the selection
                    // and starts selection mode.
                    MenuMonEmission(menu, { menu = false }, emission, ordrePerso, ouvrirFiche, radios, basculer)
                }
            }
            // The visible line repeats mode, priority and speed from the summary, joined with " ·
            // " and a star for priority.
            val prioritaire = if (ligne.suivi.prioritaire) " · ★ prioritaire" else ""
            val vitesse = ligne.suivi.vitesse.takeIf { it != 1.0 }?.let { " · " + VitessesEmission.libelle(it) } ?: ""
            TexteCarte(EmissionsDeDepart.libelle(ligne.suivi.mode) + prioritaire + vitesse, 2)
            // With nothing to play, a fixed text replaces the next episode, and no date line
            // follows.
            TexteCarte(ligne.prochain?.let { "Prochain : ${it.titre}" } ?: "Rien à écouter pour l'instant", 2)
            ligne.prochain?.date?.let { TexteCarte(FicheEmission.date(it)) }
        }
    }
}

/** Le menu d'une émission suivie : fiche, regroupement, place dans mon ordre, priorité et fin du suivi. */
@Composable
private fun MenuMonEmission(
    ouvert: Boolean,
    fermer: () -> Unit,
    emission: Emission,
    ordrePerso: Boolean,
    ouvrirFiche: () -> Unit,
    app: RadiosApp,
    regrouper: () -> Unit,
) {
    // Each entry closes the menu before running its action.
    DropdownMenu(expanded = ouvert, onDismissRequest = fermer) {
        DropdownMenuItem(
            text = { Text("Voir la fiche") },
            onClick = {
                fermer()
                ouvrirFiche()
            },
            modifier = Modifier.testTag("emission-fiche-${emission.id}"),
        )
        DropdownMenuItem(
            text = { Text("Regrouper") },
            onClick = {
                fermer()
                regrouper()
            },
            modifier = Modifier.testTag("emission-regrouper-${emission.id}"),
        )
        // Moving by -1 or +1 only makes sense in the user's own order, so these entries exist only
        // there.
        if (ordrePerso) {
            DropdownMenuItem(
                text = { Text("Monter") },
                onClick = {
                    fermer()
                    app.suivisEmissions.deplacer(emission.id, -1)
                },
                modifier = Modifier.testTag("emission-monter-${emission.id}"),
            )
            DropdownMenuItem(
                text = { Text("Descendre") },
                onClick = {
                    fermer()
                    app.suivisEmissions.deplacer(emission.id, 1)
                },
                modifier = Modifier.testTag("emission-descendre-${emission.id}"),
            )
        }
        // Read from the current follow at composition; a programme with no follow counts as not
        // prioritised, so the entry offers to prioritise it.
        val prioritaire = app.suivisEmissions.suivi(emission.id)?.prioritaire == true
        DropdownMenuItem(
            text = { Text(if (prioritaire) "Retirer la priorité" else "Rendre prioritaire") },
            onClick = {
                fermer()
                app.suivisEmissions.changerPriorite(emission.id, !prioritaire)
            },
            modifier = Modifier.testTag("emission-priorite-${emission.id}"),
        )
        // Unfollowing goes through the programme service, not the follow service; the new follows
        // then trigger a reload through the effect keys.
        DropdownMenuItem(
            text = { Text("Ne plus suivre") },
            onClick = {
                fermer()
                app.emissions.oublier(emission.id)
            },
            modifier = Modifier.testTag("emission-ne-plus-suivre-${emission.id}"),
        )
    }
}

/**
 * Lit les lignes des émissions suivies (résolues dans le catalogue, avec leur copie) puis les
 * vitrines des groupes, quand un service de groupes existe.
 */
private fun chargerDonnees(
    serviceGroupes: ServiceGroupes?,
    suivis: List<SuiviEmission>,
    radios: RadiosApp,
    onLignes: (List<LigneMonEmission>) -> Unit,
    onGroupes: (List<InfoGroupe>) -> Unit,
) {
    // Each follow is resolved with the programme lookup and its copy, plus the station name, which
    // stays null while the catalogue is not loaded.
    val lignes = MesEmissions.lignes(
        suivis,
        radios.emissions::trouver,
        radios.emissions::copie,
    ) { station -> radios.catalogue.catalogue?.station(station)?.nom }
    // The rows are delivered before the group infos are built, so the grid can draw them first.
    onLignes(lignes)
    // Group infos are derived from the same rows; without a group service the list is empty.
    onGroupes(serviceGroupes?.infos(lignes).orEmpty())
}
