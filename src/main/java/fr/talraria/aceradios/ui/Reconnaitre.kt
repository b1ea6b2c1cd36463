package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.ReconnaissanceManuelle
import fr.talraria.aceradios.coeur.ServiceCompte
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.Phase

@Composable
fun titreInconnu(s: Station): Boolean {
    val titreCourant by EtatLecture.titre.collectAsStateWithLifecycle()
    // Seul le titre courant de cette station compte.
    val courant = titreCourant?.takeIf { it.stationId == s.id }?.titre
    return ReconnaissanceManuelle.titreInconnu(courant, s.nom)
}

/**
 * Choix d'outil selon le titre :
 * - titre inconnu → un bouton Reconnaître ;
 * - titre déjà connu → IdentifierAvec.
 */
@Composable
fun ReconnaitreOuIdentifier(s: Station, modele: RadiosViewModel) {
    // The ad check runs before the talk-show check, so during an ad only the ad message shows.
    // Each case returns early and skips the buttons.
    val enPub = enPub()
    if (enPub) {
        // Pendant une publicité il n'y a aucun titre à reconnaître : on masque donc les
        // boutons de reconnaissance.
        Text(
            "Publicité : pas de titre à reconnaître.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }
    val trancheParlee = trancheParlee(s)
    if (trancheParlee) {
        Text(
            "Émission parlée : pas de titre à reconnaître.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }
    if (titreInconnu(s)) BoutonReconnaitre(s, modele) else IdentifierAvec()
}

/**
 * Visible seulement quand le titre est inconnu. Avec une clé AudD → reconnaissance auto ;
 * sinon, repli vers IdentifierAvec et accès à l'ajout d'une clé.
 */
@Composable
fun BoutonReconnaitre(s: Station, modele: RadiosViewModel) {
    // Masqué dès qu'un titre est connu.
    if (!titreInconnu(s)) return
    // Reading the key state here lets the block switch between auto recognition and the fallback
    // as soon as a key is added or removed.
    val config by modele.audd.collectAsStateWithLifecycle()
    val reconnaissance by EtatLecture.reconnaissance.collectAsStateWithLifecycle()
    // A recognition running for another station is ignored, so it never greys out or labels this
    // station's button.
    val recon = reconnaissance?.takeIf { it.stationId == s.id }
    // Occupé tant qu'une reconnaissance est en cours (écoute ou recherche) : on grise le bouton
    // pour ne pas relancer une capture pendant qu'une autre tourne déjà pour cette station.
    val occupe = recon?.phase == Phase.ECOUTE || recon?.phase == Phase.RECHERCHE
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (config.active) {
            // Reconnaissance auto disponible (clé AudD enregistrée).
            Button(onClick = { EtatLecture.reconnaitreMaintenant.tryEmit(Unit) }, enabled = !occupe) {
                if (occupe) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.Search, null, Modifier.size(ButtonDefaults.IconSize))
                }
                // recon is non-null here because occupe is true only when recon?.phase matched a
                // phase, so the !! cannot throw.
                Text("  " + if (occupe) recon!!.message else "Reconnaître")
            }
        } else {
            // Sans clé AudD, la reconnaissance se fait dans Shazam ou Google.
            Text(
                "Titre inconnu : reconnaissez-le avec Google ou Shazam, ou ajoutez une clé AudD.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Statut de la reconnaissance — masqué pendant la capture et une fois le titre reconnu.
        if (recon != null && !occupe && recon.phase != Phase.RECONNU) {
            Text(
                recon.message,
                style = MaterialTheme.typography.bodySmall,
                color = if (recon.phase == Phase.ECHEC)
                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Pas de clé, ou la reconnaissance a échoué → solution de repli pour identifier le son.
        if (!config.active || recon?.phase == Phase.ECHEC) {
            IdentifierAvec()
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { Navigation.ouvrir(Destination.cles(ServiceCompte.AUDD)) }) {
                    Text("Ajouter une clé AudD")
                }
            }
        }
    }
}
