/*
 * Shows the information rows for a requested track. RubriqueLecture first checks that the track
 * now playing has the same normalised key as the request. If it does not, it shows a single notice
 * and returns before it collects the playback, preload and advert flows. It also polls the audio
 * diagnostic once a second and turns each line of it into a labelled row. RubriqueSynchro reports
 * the liked state, whether the station is a favourite and the sync status, using the view model
 * and the radios sync state.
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
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.RaisonAttente
import fr.talraria.aceradios.lecture.DiagnosticAudio
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.JournalPrechargement
import kotlinx.coroutines.delay

@Composable
fun RubriqueLecture(infos: DemandeInfos) {
    val context = LocalContext.current
    if (infos.stationId != null) {
        DetailNoteStation(infos.stationId)
    }
    val courant by EtatLecture.titre.collectAsStateWithLifecycle()
    // The early return skips every flow collection and the polling effect below, so none of them
    // run while another track is playing.
    if (courant?.titre?.cle != Normalisation.cleTitre(infos.artiste, infos.titre)) {
        Info("Lecture", "ce titre n'est pas en cours de lecture")
        return
    }
    val flux by EtatLecture.flux.collectAsStateWithLifecycle()
    val dernierePub by EtatLecture.dernierePub.collectAsStateWithLifecycle()
    val attente by EtatLecture.attente.collectAsStateWithLifecycle()
    val preparation by JournalPrechargement.etat.collectAsStateWithLifecycle()
    // Diagnostic audio relu chaque seconde tant que la rubrique est affichée.
    var son by remember { mutableStateOf(DiagnosticAudio.etat(context)) }
    // Because the effect is keyed on Unit, the loop lives as long as this branch stays composed,
    // and leaving the composition cancels it at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            son = DiagnosticAudio.etat(context)
            delay(1_000)
        }
    }
    Info("Flux", flux)
    // A line such as "Sortie : haut-parleur" becomes the label "Sortie" and the value
    // "haut-parleur", while a line without " : " becomes a label with an empty value.
    for (ligne in son.lines()) {
        Info(
            ligne.substringBefore(" : ").trim(),
            ligne.substringAfter(" : ", "").trim(),
        )
    }
    val catalogue = getRadios(context).catalogue.catalogue
    // The lookup is rebuilt only when the catalogue changes, and it falls back to the raw id when
    // there is no catalogue or the station is unknown.
    val nomDe = remember(catalogue) { { id: String -> catalogue?.station(id)?.nom ?: id } }
    Info("Préchargement", preparation.libelle(nomDe))
    Info(
        "Publicité",
        when {
            attente?.raison == RaisonAttente.PUB ->
                "en cours" + (dernierePub?.let { " (repérée par ${it.first})" } ?: "")
            dernierePub != null ->
                "dernière repérée par ${dernierePub!!.first} à ${dateHeure(dernierePub!!.second).substringAfter(' ')}"
            else -> "aucune repérée"
        },
    )
}

@Composable
fun RubriqueSynchro(d: DemandeInfos, modele: RadiosViewModel) {
    val radios = getRadios(LocalContext.current)
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    val synchro by radios.synchro.affiche.collectAsStateWithLifecycle()
    // The track counts as liked only if one entry's normalised key matches the request.
    val aime = aimes.firstOrNull { it.cle == Normalisation.cleAime(d.artiste, d.titre) }
    Info("Aimé", if (aime != null) "oui, depuis le ${dateHeure(aime.le).substringBefore(' ')}" else "non")
    if (d.stationId != null) {
        Info("Station en favori", if (d.stationId in favoris) "oui" else "non")
    }
    Info(
        "Synchronisation",
        when {
            !synchro.possible -> "désactivée (Réglages → Compte)"
            synchro.enCours -> "en cours"
            synchro.erreur != null -> "erreur : ${synchro.erreur}"
            else -> "active" + (synchro.derniere?.let { " · dernier échange le ${dateHeure(it)}" } ?: "")
        },
    )
}
