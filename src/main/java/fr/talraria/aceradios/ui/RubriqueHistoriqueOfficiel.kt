package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.HistoriqueOfficiel

/**
 * Source de l'historique officiel de la station et heure de diffusion de cette chanson
 * selon cet historique.
 *
 * Rien n'est affiché si la station est inconnue ou n'a pas de source officielle.
 */
@Composable
fun RubriqueHistoriqueOfficiel(infos: DemandeInfos) {
    val radios = LocalContext.current.radios
    val stationId = infos.stationId ?: return
    val station = radios.catalogue.catalogue?.station(stationId) ?: return
    val source = radios.officiel.source(station) ?: return
    val etats by radios.officiel.etats.collectAsStateWithLifecycle()
    // With no state yet for this station, the planned source is shown and no entry can match.
    val suivi = etats[station.id]

    // Si l'historique réellement lu provient d'une autre source que celle prévue, on montre celle-là.
    val origine = suivi?.source?.takeIf { it.nom != source.nom } ?: source

    // A non-null lienLibelle switches every label to the playlist wording.
    Info(
        if (origine.lienLibelle != null) "Playlist relevée par" else "Historique de la station",
        origine.libelle + if (origine.parAppareil) " (lu par ce téléphone)" else " (lien seulement, jamais lu)",
        pleine = true,
    )
    origine.lien?.let { Info(if (origine.lienLibelle != null) "Playlist" else "Titres diffusés", it, pleine = true) }

    val cle = HistoriqueOfficiel.cle(infos.artiste, infos.titre)
    // With no recorded time, every matching entry scores 0, so the first one in list order is
    // kept. An empty or null list gives no match.
    val entrees = suivi?.entrees
    // Parmi les entrées du même titre, la plus proche de l'heure relevée.
    val match = entrees?.filter { it.cle == cle }?.minByOrNull { infos.releve?.let { r -> kotlin.math.abs(it.heure - r) } ?: 0L }

    if (match != null) {
        Info(
            if (origine.lienLibelle != null) "Diffusé à (selon ${origine.libelle})" else "Diffusé à (selon la station)",
            dateHeure(match.heure),
        )
        // The duration is shown as minutes and zero-padded seconds, e.g. 185 gives "3:05".
        match.duree?.let { Info("Durée (selon la station)", "%d:%02d".format(it / 60, it % 60)) }
    } else if (infos.origine == "station") {
        // Aucune entrée correspondante : on affiche l'heure relevée, s'il y en a une.
        Info("Diffusé à (selon la station)", infos.releve?.let(::dateHeure))
    }
}
