/*
 * Builds the title section of a track info screen. If this phone logged the title, it shows the
 * stored origin record. Otherwise it builds a label from the request's origin and method. It then
 * adds the official-history and code sections and a cover report button, and ends with the year
 * taken from the track layers under the normalized artist/title key. The report runs on a scope
 * bound to the composition and forgets the cover URL only when the report returns a result.
 */
package fr.talraria.aceradios.ui

import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.MotifPochette
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.lecture.OriginesTitres
import kotlinx.coroutines.launch

/**
 * Rubrique du titre : origine du relevé, station, texte brut et nettoyé,
 * puis l'année connue du morceau.
 */
@Composable
fun RubriqueTitre(d: DemandeInfos) {
    val radios = LocalContext.current.getRadios()
    // Collected with the lifecycle so a list update recomposes and, through the remember key,
    // redoes the lookup.
    val origines by OriginesTitres.liste.collectAsStateWithLifecycle()
    // L'origine ne se recalcule que si la liste ou le morceau change.
    val mienne = remember(origines, d) { OriginesTitres.de(d.artiste, d.titre) }
    val couches by radios.morceaux.entrees.collectAsStateWithLifecycle()
    val catalogue = radios.catalogue.catalogue

    if (mienne != null) {
        Info("Origine", OriginesTitres.libelle(mienne))
        // Falls back to the raw station identifier when the catalogue is null or has no matching
        // station.
        val station = catalogue?.station(mienne.station)?.nom ?: mienne.station
        Info("Station", station)
        Info("Heure du relevé", dateHeure(mienne.le))
        Info("Texte brut", mienne.brut)
        Info("Texte nettoyé", "${mienne.artiste} — ${mienne.titre}")
    } else {
        // Titre non relevé par ce téléphone : l'origine vient de la demande.
        val origine = d.origine?.let { libelleMethodeLong(d.methode, it) }
            ?: "pas relevé par ce téléphone"
        Info("Origine", origine)
        d.releve?.let { Info("Heure du relevé", dateHeure(it)) }
        // Blank parts are dropped so a missing artist leaves no dangling dash, e.g. artist "" and
        // title "Hey" gives "Hey".
        Info("Texte", listOf(d.artiste, d.titre)
            .filter { it.isNotBlank() }.joinToString(" — "))
    }

    RubriqueHistoriqueOfficiel(d)
    RubriqueCode(d)
    // Ne s'affiche que si la pochette vient du web.
    BoutonPochetteIncorrecte(d)

    // L'année vient de MusicBrainz.
    val couche = couches[Normalisation.cleTitre(d.artiste, d.titre)]
    // Null when no layer exists for the key or the year is unknown, in which case the year row
    // gets a null value.
    val annee = couche?.infos?.annee
    Info(
        "Année",
        annee?.let { "$it (MusicBrainz)" },
    )
}

/** Formulation complète d'une méthode, pour un titre venu d'ailleurs. */
fun libelleMethodeLong(methode: String?, origine: String): String = when {
    // Cases are tried in order, so origin "site" with method "icy" gives the site label, and
    // method "officiel" wins over origin "site".
    origine == "station" || methode == "officiel" -> "historique publié par la station"
    origine == "site" -> "remonté au site par les appareils"
    origine == "synchro" -> "reçu d'un autre appareil du compte"
    methode == "reconnaissance" -> "reconnaissance du son"
    methode == "icy" -> "flux ICY (Icecast, Shoutcast)"
    methode == "id3" -> "flux HLS (tags ID3)"
    methode == "api" -> "page de la station (API de titres)"
    methode == "collecte" -> "relevé périodique des favoris"
    else -> "lu par ce téléphone"
}

@Composable
private fun BoutonPochetteIncorrecte(d: DemandeInfos) {
    val pochette = d.pochette
    // Only covers whose text starts with "http" get the button; otherwise nothing is emitted.
    if (pochette == null || !pochette.startsWith("http")) return
    val app = LocalContext.current.getRadios()
    val porte = rememberCoroutineScope()
    TextButton(
        onClick = {
            porte.launch {
                // A null URL counts as a failed report.
                val url = app.baseAce.signalerPochette(
                    d.artiste, d.titre, pochette,
                    MotifPochette.AUTRE_MORCEAU,
                )
                // Une pochette signalée : on oublie l'URL tout de suite.
                if (url != null) app.jaquettes.oublierUrl(pochette)
                Toast.makeText(
                    app,
                    if (url != null) "Merci, la pochette est signalée."
                    else "Signalement impossible pour le moment.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
        modifier = Modifier.testTag("pochette-incorrecte"),
    ) { Text("Signaler une pochette incorrecte") }
}
