/*
 * Composables and one helper that show a station's previous titles. LienHistoriqueOfficiel and
 * rememberTitresPrecedents both take the station's official source from app.officiel, remembered
 * per s.id, and observe the shared etats flow, keyed by station id. rememberTitresPrecedents runs
 * the reads that fill that flow and merges its entries with the view model's local history through
 * TitresPrecedents.lignes. LienHistoriqueOfficiel turns the same state into link buttons and a
 * status line. CarteTitrePrecedent draws one merged line, with sousTitrePrecedent supplying its
 * subtitle.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.coeur.LigneHistorique
import fr.talraria.aceradios.coeur.OrigineTitre
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.TitresPrecedents
import fr.talraria.aceradios.radios
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Les liens vers l'historique officiel de la station, le bouton pour le
 * relire quand il se lit depuis l'appareil, et l'état de la dernière
 * lecture.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LienHistoriqueOfficiel(s: Station, modele: RadiosViewModel) {
    val app = LocalContext.current.radios
    // With no official source for the station, the composable returns at once, so neither links
    // nor status text appear.
    val src = remember(s.id) { app.officiel.source(s) } ?: return
    val etats by app.officiel.etats.collectAsStateWithLifecycle()
    // Stays null until a state has been published for this station, so the status line below is
    // skipped until then.
    val e = etats[s.id]
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Le lien de la source, puis celui de la source réellement lue si elle diffère.
        val liens = listOfNotNull(
            src.lien?.let { it to src.lienLibelle },
            e?.source?.takeUnless { it.nom == src.nom }?.let { autre ->
                autre.lien?.let { it to autre.lienLibelle }
            },
        )
        // One button per pair; a source with a link but no lienLibelle gets the default label. For
        // example, a source with a link plus a read source of another nom that also has a link
        // gives two buttons, while the same nom gives one.
        for ((lien, libelle) in liens) {
            TextButton(onClick = { ouvrirLien(app, lien) }) {
                Text(
                    (libelle ?: "Titres diffusés, sur le site de la station") + " ↗",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Refreshing is only offered when the source is read from the device.
        if (src.parAppareil) {
            TextButton(onClick = { modele.actualiserOfficiel(s.id) }) {
                Text("Actualiser")
            }
        }
    }
    if (src.parAppareil && e != null) {
        // Only "ok" shows the read time. The four listed states show a note only when earlier
        // entries are still held, and any other state shows nothing.
        val texte = when (e.etat) {
            "ok" -> (
                if (e.source.lienLibelle != null) "Playlist (${e.source.libelle}) lue à "
                else "Historique de la station (${e.source.libelle}) lu à "
                ) + formaterHeure(e.luLe?.let { Instant.ofEpochSecond(it) })
            "indisponible", "lecture", "pause", "hors_ligne" ->
                if (e.entrees.isNotEmpty()) "Historique de la station : dernière lecture gardée" else null
            else -> null
        }
        if (texte != null) {
            Text(
                texte,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Les titres précédents de la station : l'historique local fusionné avec
 * l'historique officiel.
 *
 * Quand la source officielle se lit depuis l'appareil, on la relit en
 * boucle, en attendant entre deux lectures le délai qu'elle impose.
 */
@Composable
fun rememberTitresPrecedents(
    s: Station,
    modele: RadiosViewModel,
): List<LigneHistorique> {
    val contexte = LocalContext.current
    val appli = contexte.radios
    val source = remember(s.id) { appli.officiel.source(s) }
    // Keyed on s.id, so switching station cancels the loop, including a pending delay, and starts
    // a new one. A source not read on the device is still read once before the return below.
    LaunchedEffect(s.id) {
        if (source == null) return@LaunchedEffect
        while (true) {
            // A failed read yields null instead of throwing, so the loop goes on and passes a null
            // last-read time to the wait computation.
            val etat = runCatching { appli.officiel.lire(s) }.getOrNull()
            if (!source.parAppareil) return@LaunchedEffect
            // The wait is computed in seconds from the last read time, the current epoch second
            // and the source interval, then converted to milliseconds.
            delay(
                HistoriqueOfficiel.attenteAvantLecture(
                    etat?.luLe,
                    System.currentTimeMillis() / 1000,
                    source.intervalleS,
                ) * 1000
            )
        }
    }
    val versionHistoriqueLocal by modele.versionHistorique.collectAsStateWithLifecycle()
    val officiels by appli.officiel.etats.collectAsStateWithLifecycle()
    val etat = officiels[s.id]
    val enCours = enCoursDe(s, modele, enLecture = true)
    // Keying on the artist and title pair means a new current-song object for the same song does
    // not rebuild the list.
    val enCoursCle = enCours?.let { it.artiste to it.titre }
    // historiqueLocal is read inside the block, so versionHistorique is what makes a change to the
    // local history rebuild it.
    return remember(s.id, versionHistoriqueLocal, etat, enCoursCle) {
        TitresPrecedents.lignes(
            local = modele.historiqueLocal(s.id),
            officiel = etat?.entrees ?: emptyList(),
            libelle = etat?.source?.libelle,
            enCours = enCoursCle,
        )
    }
}

/**
 * Ce que l'on écrit sous le titre d'un morceau passé : l'artiste, son
 * origine puis, quand on la connaît, l'heure de début.
 */
internal fun sousTitrePrecedent(e: LigneHistorique): String {
    // A blank artist, a TELEPHONE origin or an unknown start time each drop out. For example,
    // artist "A" from SITE with no debut gives "A · site".
    return listOfNotNull(
        e.artiste.takeUnless { it.isBlank() },
        when (e.origine) {
            OrigineTitre.STATION -> "station"
            OrigineTitre.SITE -> "site"
            OrigineTitre.TELEPHONE -> null
        },
        e.debut?.let { PlaylistJour.heure(it) },
    ).joinToString(" · ")
}

/**
 * Une carte de titre précédent, avec son bouton « aimer » et sa demande
 * d'infos.
 */
@Composable
internal fun CarteTitrePrecedent(
    e: LigneHistorique,
    s: Station,
    modele: RadiosViewModel,
    aime: Boolean,
    modifier: Modifier = Modifier,
) {
    CarteTitre(
        titre = e.titre,
        artiste = e.artiste,
        modifier = modifier,
        pochette = e.pochette,
        sousTitre = sousTitrePrecedent(e),
        aime = aime,
        surAime = { modele.basculerAime(e.artiste, e.titre, s, e.pochette) },
        infos = DemandeInfos(
            artiste = e.artiste,
            titre = e.titre,
            stationId = s.id,
            pochette = e.pochette,
            origine = when (e.origine) {
                OrigineTitre.STATION -> "station"
                OrigineTitre.SITE -> "site"
                OrigineTitre.TELEPHONE -> "local"
            },
            methode = if (e.origine == OrigineTitre.STATION) "officiel" else null,
            releve = e.debut,
        ),
    )
}
