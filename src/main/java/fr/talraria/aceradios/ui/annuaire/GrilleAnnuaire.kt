package fr.talraria.aceradios.ui.annuaire

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.AnnuaireIcecast
import fr.talraria.aceradios.coeur.CarteAnnuaire
import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.PaysPresent
import fr.talraria.aceradios.coeur.ResultatAnnuaire
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.StationIcecast
import fr.talraria.aceradios.coeur.TriAnnuaire
import fr.talraria.aceradios.donnees.EtatCatalogue
import fr.talraria.aceradios.ui.EtatTelecommande
import fr.talraria.aceradios.ui.formaterDate
import java.util.Locale

/**
 * Mode Annuaire : grille de l'annuaire Icecast, une tuile par station. Au-dessus de la grille :
 * compteur, tri, filtre de pays, filtre adulte, bouton rafraîchir, bouton quitter le mode annuaire.
 * Une tuile sans station correspondante dans le catalogue ouvre sa fiche ([FicheAnnuaire]).
 */
@Composable
fun GrilleAnnuaire(
    filtres: Filtres,
    favoris: Set<String>,
    lecture: EtatTelecommande,
    ecouter: (Station) -> Unit,
    ouvrirDuCatalogue: (Station) -> Unit,
    quitter: () -> Unit,
) {
    val model: AnnuaireViewModel = viewModel()
    val etat by model.etat.collectAsStateWithLifecycle()
    val resultat by model.resultat.collectAsStateWithLifecycle()
    val tri by model.tri.collectAsStateWithLifecycle()
    val pays by model.pays.collectAsStateWithLifecycle()
    val adulte by model.adulte.collectAsStateWithLifecycle()
    val economeActif by model.econome.collectAsStateWithLifecycle()

    // État du catalogue : sert à relier un flux de l'annuaire à une station du catalogue.
    val ctx = LocalContext.current
    val etatCatalogue by ctx.radios.catalogue.etat.collectAsStateWithLifecycle()

    // Runs once when the grid enters composition and does not force a download. Forcing is left to
    // Rafraîchir and Réessayer.
    LaunchedEffect(Unit) { model.charger() }
    // Re-runs whenever the search text or the silent-station filter changes.
    LaunchedEffect(filtres.recherche, filtres.sansMuettes) { model.regler(filtres.recherche, filtres.sansMuettes) }

    val catalogue = etatCatalogue.catalogue
    // Recomputed only when the catalogue instance changes. A null catalogue gives an empty set, so
    // idDe then always returns the flow's own id.
    val fidsCatalogue = remember(catalogue) {
        // Ids des stations du catalogue, hors groupe 'icecast-complet'.
        catalogue?.stations?.filter { it.groupe != "icecast-complet" }?.mapTo(HashSet()) { it.id } ?: emptySet()
    }
    // Keyed by card id. This is plain remember, so choices survive recomposition but not a
    // configuration change.
    val flowChoisis = remember { mutableStateMapOf<String, String>() } // carte.id -> fid choisi
    // Carte dont la fiche est ouverte.
    var menu by remember { mutableStateOf<CarteAnnuaire?>(null) }
    // Dialogue d'avertissement avant d'afficher les contenus adultes.
    var avertirAdulte by rememberSaveable { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        if (etat.chargement) LinearProgressIndicator(Modifier.fillMaxWidth())
        val r = resultat
        val idx = etat.index
        // Column is inline, so this return leaves GrilleAnnuaire entirely. While the index or
        // result is missing, neither the open fiche nor the adult dialog is composed.
        if (idx == null || r == null) {
            // Quitting from this state also deactivates the model before leaving, the same as the
            // header's Quitter button.
            EtatChargement(etat.chargement, etat.erreur, { model.charger(true) }) { model.desactiver(); quitter() }
            return
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 156.dp),
            modifier = Modifier.fillMaxSize().testTag("grille-annuaire"),
            state = rememberLazyGridState(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The keys "entete", "vide" and "exactes" share the key space with card ids, so no
            // card id may equal one of them.
            item(key = "entete", span = { GridItemSpan(maxLineSpan) }) {
                EnteteAnnuaire(
                    r, filtres.recherche, etat.genereLe.orEmpty(), etat.erreur, tri, pays, adulte,
                    changerTri = model::changerTri,
                    changerPays = model::changerPays,
                    adulteDemande = { on -> if (on) avertirAdulte = true else model.changerAdulte(false) },
                    actualiser = { model.charger(forcer = true) },
                    desactiver = { model.desactiver(); quitter() }
                )
            }
            // Aucun résultat : on explique au lieu de laisser une grille vide.
            if (r.cartes.isEmpty()) {
                item(key = "vide", span = { GridItemSpan(maxLineSpan) }) { VideGrille(filtres, quitter, pays) }
            }
            // Titre au-dessus des résultats exacts de la recherche, sur toute la largeur de la grille.
            if (r.exactes > 0) {
                item(key = "exactes", span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        "Résultats exacts de la recherche",
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
            items(
                items = r.cartes,
                key = { it.id },
                contentType = { "carte" },
            ) { carte ->
                CarteGrille(
                    carte, lecture, favoris, economeActif, etatCatalogue,
                    ouvrirDuCatalogue, ecouter, model, fidsCatalogue,
                    flowChoisis, { menu = it },
                )
            }
        }
    }

    val carteOuverte = menu
    if (carteOuverte != null) {
        // Recomputed on every recomposition. Picking another flow in the fiche writes flowChoisis
        // and the fiche follows at once.
        val flow = choisi(flowChoisis, lecture, fidsCatalogue, economeActif, carteOuverte)
        FicheAnnuaire(
            carteOuverte, flow, economeActif,
            favori(favoris, fidsCatalogue, carteOuverte),
            { s -> flowChoisis[carteOuverte.id] = s.id },
            { ecouter(model.stationPour(flow)) },
            {
                model.basculerFavori(
                    carteOuverte, flow, favoris
                ) { idDe(fidsCatalogue, it) }
            },
            { menu = null }
        )
    }

    // Dialogue d'avertissement des contenus adultes : validé → on active l'affichage des
    // stations marquées pour adultes, abandonné → le filtre reste inchangé.
    if (avertirAdulte) {
        DialogueAdulte(
            { model.changerAdulte(true); avertirAdulte = false },
            { avertirAdulte = false }
        )
    }
}

/**
 * Une tuile de la grille : le flux retenu par [choisi] ; un clic écoute la station du catalogue
 * qui lui correspond ([ouvrirDuCatalogue]), sinon ouvre la fiche de la carte ([ouvrirFiche]).
 */
@Composable
internal fun CarteGrille(
    carte: CarteAnnuaire,
    lecture: EtatTelecommande,
    favoris: Set<String>,
    econome: Boolean,
    etatCatalogue: EtatCatalogue,
    ouvrirDuCatalogue: (Station) -> Unit,
    ecouter: (Station) -> Unit,
    model: AnnuaireViewModel,
    fidsCatalogue: Set<String>,
    flowChoisis: SnapshotStateMap<String, String>,
    ouvrirFiche: (CarteAnnuaire) -> Unit,
) {
    val flow = choisi(flowChoisis, lecture, fidsCatalogue, econome, carte)
    TuileAnnuaire(
        carte, flow, econome, favori(favoris, fidsCatalogue, carte),
        courante = lecture.stationId != null && carte.flux.any { idDe(fidsCatalogue, it) == lecture.stationId },
        joue = lecture.joue,
        ouvrir = { AnnuaireIcecast.duCatalogue(flow, etatCatalogue.catalogue)?.let(ouvrirDuCatalogue) ?: ouvrirFiche(carte) },
        basculerFavori = { model.basculerFavori(carte, flow, favoris) { idDe(fidsCatalogue, it) } },
        ecouter = { ecouter(model.stationPour(flow)) },
        choisir = { flowChoisis[carte.id] = it.id },
    )
}

/** Aucune carte : la recherche ou le pays [pays] n'a rien donné ; on peut quitter l'annuaire. */
@Composable
internal fun VideGrille(filtres: Filtres, quitter: () -> Unit, pays: String?) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            buildString {
                append("Aucune station dans l'annuaire")
                if (filtres.recherche.isNotBlank()) append(" pour « ${filtres.recherche} »")
                if (!pays.isNullOrEmpty()) append(" (${AnnuaireIcecast.libellePays(pays)})")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(onClick = quitter) { Text("Quitter l'annuaire") }
    }
}

/** Libellé d'un tri de l'annuaire. */
@Composable
internal fun TriLibelle(t: TriAnnuaire) = Text(t.libelle)

/**
 * Id sous lequel référencer ce flux : son propre [StationIcecast.id] s'il figure dans [favoris],
 * sinon son [StationIcecast.cid] s'il y figure, sinon son id.
 */
internal fun idDe(favoris: Set<String>, f: StationIcecast): String = when {
    // The flow's own id wins over its cid. With id "a", cid "b" and favoris {"b"}, the result is
    // "b"; with {"a","b"} it is "a"; with neither, it is "a".
    f.id in favoris -> f.id
    f.cid != null && f.cid in favoris -> f.cid
    else -> f.id
}

/**
 * Flux retenu pour une tuile annuaire. Priorité :
 * 1. Le choix explicite de l'utilisateur ([flowChoisis]) s'il figure encore parmi les flux de la carte.
 * 2. Le flux en cours d'écoute ([telecommande]) s'il appartient à cette carte.
 * 3. Le meilleur flux de la carte ([CarteAnnuaire.meilleur]), suivant le mode économe.
 */
internal fun choisi(
    flowChoisis: SnapshotStateMap<String, String>,
    telecommande: EtatTelecommande,
    fidsCatalogue: Set<String>,
    econome: Boolean,
    carte: CarteAnnuaire,
): StationIcecast {
    // A stored choice is used only while its id is still one of this card's flows. A stale id, for
    // example after the directory is reloaded, falls through to the next rule.
    val explicite = flowChoisis[carte.id]?.let { id -> carte.flux.firstOrNull { it.id == id } }
    if (explicite != null) return explicite
    // The id being played is compared through idDe. A flow therefore matches when the catalogue
    // station playing carries the flow's cid rather than its own id.
    val lecture = telecommande.stationId?.let { sid ->
        carte.flux.firstOrNull { idDe(fidsCatalogue, it) == sid }
    }
    if (lecture != null) return lecture
    return carte.meilleur(econome)
}

/**
 * "Cette tuile est-elle en favori ?" = au moins un de ses flux (via [idDe]) figure dans [favoris].
 */
internal fun favori(favoris: Set<String>, fidsCatalogue: Set<String>, carte: CarteAnnuaire): Boolean =
    carte.flux.any { idDe(fidsCatalogue, it) in favoris }

/**
 * Ouvre une tuile : si le flux choisi correspond à une station du catalogue, elle est transmise à
 * [ecouter] ; sinon la fiche de la carte s'ouvre.
 */
internal fun ouvrir(
    ecouter: (Station) -> Unit,
    flowChoisis: SnapshotStateMap<String, String>,
    telecommande: EtatTelecommande,
    fidsCatalogue: Set<String>,
    econome: State<Boolean>,
    etatCatalogue: State<EtatCatalogue>,
    menu: MutableState<CarteAnnuaire?>,
    carte: CarteAnnuaire,
) {
    val flow = choisi(flowChoisis, telecommande, fidsCatalogue, econome.value, carte)
    val station = AnnuaireIcecast.duCatalogue(flow, etatCatalogue.value.catalogue)
    // A flow backed by a catalogue station plays directly. Any other flow opens the card's fiche.
    if (station != null) ecouter(station) else menu.value = carte
}

/**
 * Compteur lisible de l'annuaire courant. Singulier / pluriel sur la ligne principale,
 * « (N flux) » seulement si le nombre de flux diffère du nombre de stations, puis la recherche,
 * le pays sélectionné et les stations masquées.
 */
fun resumeAnnuaire(r: ResultatAnnuaire, recherche: String, pays: String?): String = buildString {
    // French grouping separator, e.g. 12345 gives "12 345".
    append("%,d".format(Locale.FRANCE, r.cartes.size))
    // Plural only above one, so 0 and 1 both read "station".
    append(if (r.cartes.size > 1) " stations" else " station")
    // The flow count appears only when some card holds several flows, e.g. "120 stations (134
    // flux)".
    if (r.flux != r.cartes.size) append(" (%,d flux)".format(Locale.FRANCE, r.flux))
    // A blank search adds nothing, and the quoted text is trimmed.
    recherche.trim().ifEmpty { null }?.let { append(" pour « $it »") }
    // null means no country filter, while "" means the filter selects stations without a country.
    // An unknown code is shown raw.
    when (pays) {
        // Aucun filtre de pays : pas de mention.
        null -> Unit
        "" -> append(" · sans pays")
        else -> append(" · ${AnnuaireIcecast.nomPays(pays) ?: pays}")
    }
    // 1 gives " · 1 muette masquée" and 3 gives " · 3 muettes masquées".
    if (r.muettesMasquees > 0) {
        append(" · ${r.muettesMasquees} muette")
        if (r.muettesMasquees > 1) append("s")
        append(" masquée")
        if (r.muettesMasquees > 1) append("s")
    }
    if (r.adultesMasquees > 0) {
        // This count is never pluralised.
        append(" · ${r.adultesMasquees} contenu adulte masqué")
    }
}

/**
 * Cartouche du haut : résumé de l'annuaire + attribution + actions (tri, filtre par pays,
 * filtre adulte, rafraîchir, quitter).
 */
@Composable
internal fun EnteteAnnuaire(
    r: ResultatAnnuaire, recherche: String, dateMaj: String, erreur: String?,
    tri: TriAnnuaire, pays: String?,
    adulte: Boolean,
    changerTri: (TriAnnuaire) -> Unit, changerPays: (String?) -> Unit,
    adulteDemande: (Boolean) -> Unit,
    actualiser: () -> Unit, desactiver: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            resumeAnnuaire(r, recherche, pays),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.testTag("annuaire-compteur")
        )
        // Attribution : d'où viennent ces données (xiph) et leur nature (auto-déclarées).
        Text(
            "Annuaire dir.xiph.org du ${formaterDate(dateMaj)} · données déclarées par les diffuseurs",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        erreur?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Les pays sont dans un menu déroulant plutôt qu'en rangée de chips.
            Text(
                "Trier par",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.align(Alignment.CenterVertically)
            )
            // One chip per TriAnnuaire entry, in declaration order.
            TriAnnuaire.entries.forEach { t ->
                FilterChip(selected = tri == t, onClick = { changerTri(t) }, label = { TriLibelle(t) })
            }
            FiltrePays(r, pays, changerPays)
            FilterChip(
                selected = adulte,
                onClick = { adulteDemande(!adulte) },
                label = { Text("⚠ 18+") },
                modifier = Modifier.testTag("annuaire-adulte")
            )
            TextButton(onClick = actualiser) { Text("Rafraîchir") }
            TextButton(onClick = desactiver) { Text("Quitter") }
        }
    }
}

/**
 * Filtre territorial. Propose « Tous les pays », les pays présents dans le résultat courant, puis
 * « Sans pays ». Une sélection absente du résultat reste visible et décochable.
 */
@Composable
internal fun FiltrePays(r: ResultatAnnuaire, pays: String?, changerPays: (String?) -> Unit) {
    var ouvert by remember { mutableStateOf(false) }
    // The chip label follows the same null / "" / code convention as the summary.
    val libelle = when (pays) {
        null -> "Tous"
        "" -> "Sans pays"
        else -> AnnuaireIcecast.libellePays(pays)
    }
    Box {
        FilterChip(
            selected = pays != null,
            onClick = { ouvert = true },
            label = { Text("Pays : $libelle ▾", maxLines = 1) },
            modifier = Modifier.testTag("annuaire-pays")
        )
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            DropdownMenuItem(
                text = { Text("Tous les pays") },
                onClick = { ouvert = false; changerPays(null) },
                leadingIcon = { Coche(pays == null) }
            )
            // Un pays sélectionné absent du résultat reste visible et décochable.
            val choix = if (!pays.isNullOrEmpty() && r.pays.none { it.code == pays }) {
                // The selected country is placed first with a count of 0, which keeps it checked
                // and lets the user pick "Tous" to clear it.
                listOf(PaysPresent(pays, 0)) + r.pays
            } else {
                r.pays
            }
            choix.forEach { p ->
                DropdownMenuItem(
                    text = { Text("${AnnuaireIcecast.libellePays(p.code)} · ${p.cartes}") },
                    onClick = { ouvert = false; changerPays(p.code) },
                    leadingIcon = { Coche(pays == p.code) }
                )
            }
            // Always listed last. It is the only entry that selects the empty code.
            DropdownMenuItem(
                text = { Text("Sans pays") },
                onClick = { ouvert = false; changerPays("") },
                leadingIcon = { Coche(pays == "") }
            )
        }
    }
}

@Composable
internal fun Coche(choisi: Boolean) {
    if (choisi) {
        Icon(Icons.Filled.Check, contentDescription = "Choisi")
    } else {
        // The blank space matches the icon's default 24dp size, so unchecked labels line up with
        // checked ones.
        Spacer(Modifier.size(24.dp))
    }
}

/**
 * État non-grille (chargement initial / annuaire pas encore téléchargé / erreur) : pourquoi rien
 * à l'écran + boutons d'issue.
 */
@Composable
internal fun EtatChargement(chargement: Boolean, erreur: String?, charger: () -> Unit, desactiver: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The error text and retry buttons appear only when no download is running.
        if (chargement) {
            CircularProgressIndicator()
            Text("Téléchargement de l'annuaire Icecast…", modifier = Modifier.padding(top = 12.dp))
        } else {
            Text(erreur ?: "Annuaire pas encore chargé.")
            TextButton(onClick = charger) { Text("Réessayer") }
            TextButton(onClick = desactiver) { Text("Quitter le mode Annuaire") }
        }
    }
}
