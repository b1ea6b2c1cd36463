/*
 * Builds one station's play history for a chosen day as Compose state. rememberPlaylistJour loads
 * the site's answer for the day and gathers local lines from earlier titles, the site sheet and
 * recorded passages. It then translates unrecognised title codes in the background. Each step is a
 * remember keyed on its inputs, so the final EtatPlaylistJour is rebuilt only when the answer,
 * sources, translations, current title, date or day list change. The result merges the lines,
 * drops today's playing title from the top, adds listened programmes and reports gaps.
 */
package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.HistoriqueLisible
import fr.talraria.aceradios.coeur.LigneHistorique
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.OrigineTitre
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.EmissionsEcoutees
import fr.talraria.aceradios.coeur.grilles.LignePrecedente
import fr.talraria.aceradios.radios
import java.time.LocalDate

// Lignes de la fiche du site ; un titre non communiqué devient une ligne à code non reconnue.
private fun lignesFiche(t: ApiSite.TitresStation?): List<LigneHistorique> =
    t?.historique.orEmpty().mapNotNull { affiche ->
        affiche.debut?.epochSecond?.let { debut ->
            if (affiche.code != null && affiche.titre == "Titre non communiqué par la station") {
                // The placeholder keeps only the code and is marked unrecognised, so it can be
                // translated later; entries with no start time are dropped by mapNotNull.
                LigneHistorique("", "", debut, null, OrigineTitre.SITE, false, code = affiche.code, nonReconnu = true)
            } else {
                LigneHistorique(affiche.artiste, affiche.titre, debut, affiche.pochette, OrigineTitre.SITE, false)
            }
        }
    }

/**
 * L'historique du jour de la station, prêt à afficher pour [date].
 */
@Composable
fun rememberPlaylistJour(
    s: Station,
    modele: RadiosViewModel,
    date: LocalDate?,
): EtatPlaylistJour {
    // The shared playlist, passage, official-state and code services all come from this one object
    // taken from the context.
    val radios = LocalContext.current.radios
    val precedents = rememberPrecedents(s, modele)
    // The server day comes from the current epoch seconds; a null date or one after it falls back
    // to this day.
    val dateServeur = PlaylistJour.jourDe(System.currentTimeMillis() / 1000)
    // Date demandée, bornée à aujourd'hui.
    val date = if (date == null || date > dateServeur) dateServeur else date

    // Réponse du site pour ce jour.
    var reponse by remember(s.id, date) { mutableStateOf<PlaylistJour.Reponse?>(null) }
    // The state above is remembered with the same keys, so a new station or date first resets it
    // to null and the previous day's answer is never shown while loading.
    LaunchedEffect(s.id, date) {
        reponse = radios.playlists.lire(s.id, date)
    }

    // Sheet data is used only when it belongs to this station.
    val donneesFiche = modele.titresFiche.collectAsStateWithLifecycle().value
        ?.takeIf { it.stationId == s.id }?.donnees
    val libelleSite = radios.officiel.etats.collectAsStateWithLifecycle()
        .value[s.id]?.source?.libelle
    // Used as a key below, so the day list is recomputed when the local history changes.
    val version = modele.versionHistorique.collectAsStateWithLifecycle().value

    // Titre courant, seulement pour ôter le doublon d'aujourd'hui.
    val cleCourante = enCoursDe(s, modele, true)?.let { Normalisation.cleTitre(it.artiste, it.titre) }

    // Les jours à proposer : ceux connus du site, complétés de l'historique local.
    val jours = remember(s.id, version, reponse, date, dateServeur) {
        // When an answer is loaded, its days plus its previous and next days are used; until then,
        // the days already known for the station.
        val connus = reponse?.let { r ->
            r.jours + listOfNotNull(r.precedent, r.suivant)
        } ?: radios.playlists.joursConnus(s.id)
        PlaylistJour.jours(
            modele.historiqueLocal(s.id).map { it.debut },
            connus,
            dateServeur,
            date,
        )
    }

    val passagesVersion = radios.passages.version.collectAsStateWithLifecycle().value
    val famille = remember(s.id) { CodesTitres.famille(s) }
    // Lignes locales et lignes du site, avant résolution des codes.
    val sources = remember(precedents, reponse, donneesFiche, libelleSite, date, passagesVersion) {
        // First holds the local lines, second holds the site lines; they stay separate until
        // PlaylistJour.lignes merges them.
        Pair(
            (
                precedents
                    .filterIsInstance<LignePrecedente.Titre>()
                    .mapNotNull { it.ligne } +
                    lignesFiche(donneesFiche)
                ) + HistoriqueLisible.lignesPassages(radios.passages.station(s.id)),
            reponse?.let { PlaylistJour.lignesSite(it.titres, libelleSite) } ?: emptyList(),
        )
    }
    // Codes des titres non reconnus du jour, à traduire.
    val codes = remember(sources, date) {
        (sources.first + sources.second)
            .filter { it.nonReconnu && PlaylistJour.dans(date, it.debut) }
            .mapNotNull { it.code }
            .distinct()
    }
    // Maps a code to an artist and title pair; it is keyed on the station only, so translations
    // survive a change of date.
    var connus by remember(s.id) { mutableStateOf<Map<String, Pair<String, String>>>(emptyMap()) }
    LaunchedEffect(s.id, famille, codes) {
        // Nothing is fetched when the station has no code family or the day has no codes.
        if (famille == null || codes.isEmpty()) return@LaunchedEffect
        // En cas d'échec, les traductions déjà connues restent.
        connus = runCatching { radios.codes.connus(famille, codes) }.getOrDefault(connus)
    }

    return remember(
        precedents,
        sources,
        connus,
        cleCourante,
        date,
        dateServeur,
        jours,
    ) {
        // Each code is looked up in connus, so translations are applied each time connus changes.
        val resoudre = { l: List<LigneHistorique> ->
            HistoriqueLisible.resoudre(l) { connus[it] }
        }
        var lignes = PlaylistJour.lignes(date, resoudre(sources.first), resoudre(sources.second))
        // Aujourd'hui, le titre en cours n'apparaît pas en tête de l'historique.
        if (date == dateServeur && cleCourante != null) {
            // Only the first line is checked: if its normalised key equals the current title's
            // key, that single line is removed.
            val premiere = lignes.firstOrNull()
            if (premiere?.let { Normalisation.cleTitre(it.artiste, it.titre) } == cleCourante) {
                lignes = lignes.drop(1)
            }
        }

        // Listened programmes are kept only if they start within the chosen day.
        val emissionsDuJour = precedents
            .filterIsInstance<LignePrecedente.Emission>()
            .mapNotNull { it.emission }
            .filter { PlaylistJour.dans(date, it.debut) }
        // Programmes are interleaved with these merged title lines, and gaps are computed from the
        // start times of the lines that have one.
        val fusion = LignePrecedente.depuis(HistoriqueLisible.construire(lignes))
        EtatPlaylistJour(
            date,
            dateServeur,
            jours,
            EmissionsEcoutees.entrelacerLignes(fusion, emissionsDuJour),
            PlaylistJour.trous(lignes.mapNotNull { it.debut }),
            // Sans réponse du site, l'historique est tenu pour complet.
            reponse?.complet ?: true,
        )
    }
}
