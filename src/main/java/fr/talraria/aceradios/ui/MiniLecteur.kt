/*
 * Builds the mini player bar for station s, reading title, artwork, hold sound and display state
 * from the shared flows of EtatLecture and playback status from lecture. Stale title and artwork
 * data from another station is filtered out first. The resulting status line, subtitle, artwork
 * and an optional "Reconnaître" button are handed to MiniLecteurCommun, which does the layout.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.EtatAudd
import fr.talraria.aceradios.lecture.EtatLecture

/**
 * Mini-lecteur de la station [s] : son affichage (titre, jaquette, son d'attente,
 * publicité) vient des états partagés d'[EtatLecture] ; la mise en page commune
 * est déléguée à [MiniLecteurCommun].
 */
@Composable
fun MiniLecteur(
    s: Station,
    lecture: EtatTelecommande,
    audd: EtatAudd,
    onOuvrir: () -> Unit,
    onBasculer: () -> Unit,
    onArreter: () -> Unit,
) {
    val titreAffiche = EtatLecture.titre.collectAsStateWithLifecycle().value
    val jaquetteAffichee = EtatLecture.jaquette.collectAsStateWithLifecycle().value
    val attente = EtatLecture.attente.collectAsStateWithLifecycle().value
    val affichage = EtatLecture.affichage.collectAsStateWithLifecycle().value
    val pub = affichage.pub

    // A title published for another station yields null, so switching stations never shows the
    // previous station's track.
    val courant = titreAffiche?.takeIf { it.stationId == s.id }
    // The title is kept only while the display state allows its key.
    val titre = courant?.titre?.takeIf { affichage.titreVisible(it.cle) }
    // Artwork is used only when it matches both this station and the visible title's key,
    // otherwise the title's own pochette is the fallback.
    val jaquetteMorceau = jaquetteAffichee
        ?.takeIf { it.stationId == s.id && it.cle == titre?.cle }
        ?.jaquette?.url
    val jaquette = @Composable {
        Jaquette(
            jaquetteMorceau ?: titre?.pochette,
            s,
            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
        )
    }
    // Branch order sets priority: an ad outranks a hold sound, then connecting, then the track
    // title; with pub true and a known title, "Publicité" is shown.
    val info = when {
        pub -> "Publicité"
        attente != null -> "Son d'attente"
        lecture.attente -> "Connexion…"
        titre != null -> titre.titre
        lecture.joue -> "En direct"
        else -> "En pause"
    }
    // A null or empty artist is dropped: artist "A" gives "A · " plus the station name, while an
    // empty artist gives the station name alone.
    val sousInfo = listOfNotNull(
        titre?.artiste?.takeIf { it.isNotEmpty() },
        s.nom,
    ).joinToString(" · ")
    val action = @Composable {
        // Tant qu'on ignore le titre, bouton « reconnaître » — sauf pendant une
        // tranche parlée.
        val inconnu = lecture.joue && !pub && titreInconnu(s)
        val afficher = inconnu && audd.active &&
            !trancheParlee(s)
        if (afficher) {
            // tryEmit does not suspend inside the click handler, so whether the request is
            // delivered depends on the flow's buffer.
            TextButton(onClick = { EtatLecture.reconnaitreMaintenant.tryEmit(Unit) }) { Text("Reconnaître") }
        }
    }

    MiniLecteurCommun(
        image = jaquette,
        titre = info,
        sousTitre = sousInfo,
        joue = lecture.joue,
        ouvrir = onOuvrir,
        basculer = onBasculer,
        arreter = onArreter,
        avant = action,
    )
}
