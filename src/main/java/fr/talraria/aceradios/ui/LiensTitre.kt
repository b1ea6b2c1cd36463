package fr.talraria.aceradios.ui

import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.radios

/**
 * Bouton "Ouvrir le morceau ↗" d'un titre (voir [rememberOuvertureMorceau]).
 * Si l'interprète n'est pas connu, le libellé l'indique.
 */
@Composable
fun BoutonMorceau(artisteAffiche: String, titreAffiche: String, album: String?) {
    val ouverture = rememberOuvertureMorceau(artisteAffiche, titreAffiche, album)
    AssistChip(
        onClick = { ouverture.ouvrir() },
        label = {
            Text("Ouvrir le morceau ↗" + if (ouverture.inconnu) " (interprète inconnu)" else "")
        },
    )
    ouverture.Dialogue()
}

/**
 * Année de sortie d'un titre : l'année fournie si elle est renseignée,
 * sinon celle indexée dans l'inventaire des morceaux.
 */
@Composable
fun anneeTitre(artiste: String, titre: String, annee: Int? = null): Int? {
    // Collected as lifecycle-aware state, so a year indexed later recomposes the caller and
    // appears without reopening the screen.
    val inventaire by LocalContext.current.radios.morceaux.entrees.collectAsStateWithLifecycle()
    // A supplied year always wins. The inventory is consulted only when it is null, keyed by the
    // normalized artist and title, and a missing entry yields null.
    return if (annee == null) inventaire[Normalisation.cleTitre(artiste, titre)]?.infos?.annee else annee
}
