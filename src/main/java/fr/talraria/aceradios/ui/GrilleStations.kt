package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Diffusion
import fr.talraria.aceradios.coeur.EnCours
import fr.talraria.aceradios.coeur.NouveautesCatalogue
import fr.talraria.aceradios.coeur.Palier
import fr.talraria.aceradios.coeur.RecherchePaliers
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Trouvee
import fr.talraria.aceradios.donnees.DemandeDifferee
import fr.talraria.aceradios.donnees.EtatCatalogue
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.radios
import kotlinx.coroutines.delay

/** Préfixe des clés d'en-tête de palier du mode recherche groupée ([EntetePalier]). */
private const val ENTETE = "entete:"

/**
 * Grille des stations, ou son état vide/de chargement si le catalogue manque.
 */
@Composable
fun GrilleStations(
    etat: EtatCatalogue,
    vue: VueGrille,
    favoris: Set<String>,
    lecture: EtatTelecommande,
    recherche: Boolean,
    grille: LazyGridState,
    enEvidence: String?,
    choisir: (String) -> Unit,
    onOuvrir: (Station) -> Unit,
    onFavori: (Station) -> Unit,
    onLecture: (Station) -> Unit,
    onActualiser: () -> Unit,
    chercherPartout: () -> Unit,
    groupe: String,
) {
    val catalogue = etat.catalogue
    if (catalogue == null) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(if (etat.chargement) "Chargement du catalogue…" else (etat.erreur ?: "Catalogue indisponible."))
            // The retry button is hidden while loading, so a second load cannot be started during
            // the first.
            if (!etat.chargement) TextButton(onClick = onActualiser) {}
        }
        return
    }

    // Une ligne compacte « N stations · M muettes masquées », pluriels justes.
    val compteur = buildString {
        append(vue.stations.size)
        // Only counts above one take the plural, so 0 and 1 read "station" and 2 reads "stations".
        append(if (vue.stations.size > 1) " stations" else " station")
        if (vue.muettesMasquees > 0) {
            append(" · ")
            append(vue.muettesMasquees)
            append(if (vue.muettesMasquees > 1) " muettes masquées" else " muette masquée")
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            compteur,
            modifier = Modifier.weight(1f).padding(top = 8.dp, bottom = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The offer to widen the search appears only during a search that has a wider result;
    // otherwise the empty state is shown.
    if (vue.stations.isEmpty()) {
        val elargie = vue.elargie
        if (recherche && elargie != null) RechercheLimitee(elargie, chercherPartout)
        else ListeVide(recherche, groupe, choisir)
        return
    }

    val radios = LocalContext.current.radios
    // Station « à l'honneur » : [enEvidence], sinon celle de la lecture.
    val enHonneur = enEvidence ?: lecture.stationId
    // Recherche groupée : trouvailles par palier. `null` hors recherche groupée → grille plate.
    val paliers = vue.trouvees?.groupBy { it.palier }
    // Clés affichées (en-têtes compris), pour revenir sur la station à l'honneur.
    val cles: List<String> = paliers?.flatMap { (palier, trouvees) ->
        listOf(ENTETE + palier.name) + trouvees.map { it.station.id }
    } ?: vue.stations.map { it.id }
    RetourSurStation(grille, cles, enHonneur)
    val titres by radios.enCours.titres.collectAsStateWithLifecycle()
    // Titre joué et son affichage : ils priment sur le titre annoncé pour la station en lecture.
    val joue by EtatLecture.titre.collectAsStateWithLifecycle()
    val affichageJoue by EtatLecture.affichage.collectAsStateWithLifecycle()
    // Epoch time in seconds; every label and the hourly key below are computed from this one
    // value.
    val maintenant = System.currentTimeMillis() / 1000
    val portee = rememberCoroutineScope()
    // Stations hors site (groupe « icecast-complet »), exclues des demandes de titres en cours.
    val horsSiteIds: HashSet<String> = remember(vue.stations) {
        vue.stations
            .filter { it.groupe == "icecast-complet" }
            .mapTo(HashSet()) { it.id }
    }

    // Demande différée des titres en cours des stations visibles.
    val demande = remember {
        DemandeDifferee<List<String>>(portee) { ids ->
            radios.enCours.demander(ids)
        }
    }
    // Réf. tenue à jour : les effets lisent l'ensemble courant sans être relancés.
    val horsSite by rememberUpdatedState(horsSiteIds)
    LaunchedEffect(grille) {
        // Emits again each time the set of visible keys changes; header keys and off-site stations
        // are removed before the ids go to the deferred request.
        snapshotFlow { grille.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String }
            // Ni les en-têtes de palier, ni les stations hors site.
            .filter { !it.startsWith(ENTETE) && it !in horsSite }
        }.collect(SoumissionStationsCollector<Unit>(demande))
    }
    // Relecture périodique des stations visibles, à la cadence de sobriété.
    LaunchedEffect(grille) {
        // Runs until the effect is cancelled, when the grid state changes or the grid leaves
        // composition; the wait comes from `radios.sobriete` with 60 as the argument.
        while (true) {
            delay(radios.sobriete.cadenceMs(60L))
            val visibles = grille.layoutInfo.visibleItemsInfo
                .mapNotNull { it.key as? String }
                .filter { !it.startsWith(ENTETE) && it !in horsSite }
            // Nothing is requested while no station key is visible.
            if (visibles.isNotEmpty()) radios.enCours.demander(visibles)
        }
    }
    // Nouveautés du catalogue, recalculées au plus une fois par heure.
    val changements by radios.nouveautes.changements.collectAsStateWithLifecycle()
    // Changes only when the hour boundary is crossed (7200 s → 2, 10799 s → 2, 10800 s → 3), so
    // the list is recalculated on a new hour or on new changes.
    val maintenantHeure = maintenant / 3_600
    val nouvelles = remember(changements, maintenantHeure) {
        NouveautesCatalogue.nouvelles(changements, maintenant)
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(156.dp),
        modifier = Modifier.fillMaxSize(),
        state = grille,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        /** Une tuile : estompée avec un bouton d'annulation si la station est retirée, sinon [Tuile]. */
        @Composable
        fun tuile(station: Station, diffusion: Diffusion?) {
            // Station en lecture : pas de titre annoncé pendant une pub, ni tant que son titre
            // joué reste masqué.
            val enCoursAffiche = lecture.stationId == station.id && run {
                if (!affichageJoue.pub) {
                    val courant = joue?.takeIf { it.stationId == station.id }
                    courant != null && !affichageJoue.titreVisible(courant.titre.cle)
                } else {
                    true
                }
            }
            // Libellé de diffusion d'abord, puis le titre joué, puis le titre annoncé par le site.
            val libelleDiffusion = diffusion?.let { RecherchePaliers.libelle(it, maintenant) }
            val enCours = if (libelleDiffusion != null) {
                libelleDiffusion
            } else if (enCoursAffiche) {
                null
            } else {
                val concerne = joue?.takeIf {
                    it.stationId == station.id && lecture.stationId == station.id
                }
                concerne?.let {
                    EnCours.libelle(
                        it.titre.artiste,
                        it.titre.titre,
                        null,
                        maintenant,
                        anneeTitre(it.titre.artiste, it.titre.titre),
                    )
                } ?: titres[station.id]?.let {
                    // The year given with the title comes first; otherwise the year is looked up
                    // from artist and title, and it may stay null.
                    val annee = it.annee ?: radios.morceaux.infos(it.artiste, it.titre)?.annee
                    EnCours.libelle(it.artiste, it.titre, it.depuis, maintenant, annee)
                }
            }
            // A removed tile is drawn as neither favourite nor playing, whatever the playback
            // state.
            if (station.id in vue.retirees) {
                // Favori retiré : tuile estompée, avec un bouton pour annuler.
                Column {
                    Column(Modifier.alpha(0.45f)) {
                        Tuile(
                            s = station,
                            groupe = catalogue.libelleGroupe(station.groupe),
                            favori = false,
                            courante = false,
                            joue = false,
                            enCours = enCours,
                            onOuvrir = { onOuvrir(station) },
                            onFavori = { onFavori(station) },
                            onLecture = { onLecture(station) },
                        )
                    }
                    TextButton(
                        onClick = { onFavori(station) },
                        modifier = Modifier.testTag("annuler-favori-${station.id}"),
                    ) {}
                }
            } else {
                Tuile(
                    s = station,
                    groupe = catalogue.libelleGroupe(station.groupe),
                    favori = station.id in favoris,
                    courante = lecture.stationId == station.id || station.id == enHonneur,
                    joue = lecture.joue && lecture.stationId == station.id,
                    enCours = enCours,
                    onOuvrir = { onOuvrir(station) },
                    onFavori = { onFavori(station) },
                    onLecture = { onLecture(station) },
                    nouveau = station.id in nouvelles,
                )
            }
        }

        // Without palier groups every station is a single tile keyed by its id; with them, each
        // palier gets a full-width header before its matches.
        if (paliers == null) {
            items(vue.stations, key = { it.id }) { station ->
                tuile(station, null)
            }
        } else {
            paliers.forEach { (palier, trouvees) ->
                item(key = ENTETE + palier.name, span = { GridItemSpan(maxLineSpan) }) {
                    EntetePalier(palier, trouvees)
                }
                items(trouvees, key = { it.station.id }) { trouvee ->
                    tuile(trouvee.station, trouvee.diffusion)
                }
            }
        }
    }
}

/**
 * Correspondance exacte disponible → la mettre en évidence et lancer son écoute.
 */
fun lancerCorrespondanceExacte(vue: VueGrille, modele: RadiosViewModel, telecommande: Telecommande) {
    // Returns without doing anything outside a grouped search or when no available exact match
    // exists; only the first one is picked.
    val exacte = vue.trouvees?.firstOrNull { it.palier == Palier.EXACT && it.station.disponible }?.station ?: return
    modele.enEvidence.value = exacte.id
    telecommande.ecouter(exacte)
}

/**
 * En-tête d'un palier de résultats (écrit d'après [EnteteGrille], qui ne compile pas) : le palier
 * EXACT a un libellé discret, marqué pour les tests ; les autres montrent aussi leur nombre.
 */
@Composable
internal fun EntetePalier(palier: Palier, trouvees: List<Trouvee>) {
    if (palier == Palier.EXACT) {
        Text(
            text = palier.libelle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 6.dp, start = 4.dp).testTag("entete-exacte"),
        )
    } else {
        Text(
            text = palier.libelle + " · " + trouvees.size,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 6.dp, start = 4.dp),
        )
    }
}
