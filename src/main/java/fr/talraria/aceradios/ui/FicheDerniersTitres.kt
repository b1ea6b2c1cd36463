/*
 * Renders the "latest tracks" block of a station sheet. It collects several lifecycle-aware flows:
 * the sheet titles and liked tracks from the view model, the playback title, and the
 * official-history states. It merges the phone's local history, the site data, the track now
 * playing and the official entries into one list, then drops the station's known technical tracks.
 * It shows at most three cards, plus links to the full history, the day's playlist and the
 * official history. Each emission recomposes, so the list follows live playback.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.FusionHistorique
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.OrigineTitre
import fr.talraria.aceradios.coeur.PlanTitres
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.lecture.EtatLecture
import java.time.Instant

/**
 * Bloc « Derniers titres » d'une fiche station : historique fusionné
 * + lien vers l'historique officiel si on le connaît.
 */
@Composable
internal fun DerniersTitresFiche(s: Station, modele: RadiosViewModel, plan: PlanTitres,
                        lectureActive: Boolean, modifier: Modifier = Modifier) {
    val radios = LocalContext.current.radios
    val titresFiche by modele.titresFiche.collectAsStateWithLifecycle()
    val titreCourant by EtatLecture.titre.collectAsStateWithLifecycle()
    // The view model keeps one sheet's titles at a time. Data belonging to another station is
    // treated as absent, so a stale sheet from the previously opened station is never shown here.
    val fiche = titresFiche?.takeIf { it.stationId == s.id }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Derniers titres", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { Navigation.ouvrir(Destination.historique(s.id)) }) {
                Text("Historique de ${s.nom}", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        val aimes by modele.aimes.collectAsStateWithLifecycle()
        Column(Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(vertical = 4.dp)) {
            // When plan.possible is false, no history flow below is collected and the day-playlist
            // link is hidden. The official-history link and the site update time still render.
            if (!plan.possible) {
                Text("Titres non disponibles pour cette radio.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            } else {
                // versionHisto is read only as a remember key. A new value forces historiqueLocal
                // to be read again, since that call is not observed on its own.
                val versionHisto by modele.versionHistorique.collectAsStateWithLifecycle()
                // The playing title counts only when it belongs to this station and playback is
                // active. Otherwise it is null and no "en cours" line is merged in.
                val titreEnCours = titreCourant?.takeIf { it.stationId == s.id && lectureActive }?.titre
                val officiels by radios.officiel.etats.collectAsStateWithLifecycle()
                val officiel = officiels[s.id]
                // The merge reruns only when one of these keys changes. A change in
                // radios.techniques alone does not refilter until another key changes.
                val lignes = remember(s.id, versionHisto, fiche?.donnees, titreEnCours, officiel) {
                    val base = FusionHistorique.fusionner(modele.historiqueLocal(s.id),
                        fiche?.donnees, titreEnCours)
                    // Official entries are added on top of the local, site and current merge. With
                    // no official state for this station, they are an empty list with a null
                    // label.
                    val fusionnees = FusionHistorique.avecOfficiel(
                        base, officiel?.entrees.orEmpty(), officiel?.source?.libelle)
                    // On retire des vues de cette fiche les titres techniques connus de la station.
                    fusionnees.filterNot { radios.techniques.technique(s.id, it.artiste, it.titre) }
                }
                // An empty list can mean loading, failure, nothing yet, or everything filtered out
                // as technical. chargement takes precedence over erreur, and a sheet without an
                // error falls back to the empty message.
                if (lignes.isEmpty()) {
                    Text(
                        when {
                            fiche?.chargement == true -> "Chargement…"
                            fiche != null -> fiche.erreur ?: "Historique vide pour l'instant."
                            else -> "Historique vide pour l'instant."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    Column(Modifier) {
                        // Only the first three merged lines become cards, in the order
                        // FusionHistorique returns them.
                        lignes.take(3).forEach { l ->
                            val cle = Normalisation.cleAime(l.artiste, l.titre)
                            // The subtitle joins only the non-null parts with " · ". For example,
                            // artist "A", playing, site origin and a start time give "A · en cours
                            // · " followed by the formatted hour.
                            CarteTitre(
                                artiste = l.artiste,
                                titre = l.titre,
                                modifier = Modifier.padding(vertical = 3.dp),
                                pochette = l.pochette,
                                sousTitre = listOfNotNull(
                                    l.artiste.takeIf { it.isNotEmpty() },
                                    "en cours".takeIf { l.enCours },
                                    OrigineTitre.STATION.libelle.takeIf { l.origine == OrigineTitre.STATION },
                                    l.debut?.let { formaterHeure(Instant.ofEpochSecond(it)) },
                                ).joinToString(" · "),
                                id = s.id,
                                aime = aimes.any { it.cle == cle },
                                surAime = { modele.basculerAime(l.artiste, l.titre, s, l.pochette) },
                                infos = DemandeInfos(
                                    artiste = l.artiste, titre = l.titre, stationId = s.id,
                                    pochette = l.pochette,
                                    methode = if (l.origine == OrigineTitre.STATION) "officiel" else null,
                                    origine = when (l.origine) {
                                        // The when has no else, so a new OrigineTitre value must
                                        // be mapped here before this compiles.
                                        OrigineTitre.TELEPHONE -> "local"
                                        OrigineTitre.SITE -> "site"
                                        OrigineTitre.STATION -> "station"
                                    },
                                    releve = l.debut
                                ),
                            )
                        }
                        // « Voir tout » seulement s'il y a plus que les 3 déjà affichés.
                        if (lignes.size > 3) {
                            // This opens the same history destination as the header button; it
                            // only appears when more than three lines exist.
                            TextButton(onClick = { Navigation.ouvrir(Destination.historique(s.id)) }) {
                                Text("Voir tout")
                            }
                        }
                    }
                }
                // Accès au jour complet de passages, même sans historique.
                TextButton(onClick = { Navigation.ouvrir(Destination.titresPrecedents(s.id)) },
                    modifier = Modifier.testTag("lien-playlist-jour")) { Text("Voir le jour complet des morceaux") }
            }
            // Placed outside the plan branch, so it shows even for stations whose titles are
            // unavailable.
            LienHistoriqueOfficiel(s, modele)
            // The site update time appears only when the site data carries one.
            fiche?.donnees?.maj?.let {
                Text("Site mis à jour à ${formaterHeure(it)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp))
            }
        }
    }
}
