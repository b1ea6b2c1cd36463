package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import fr.talraria.aceradios.radios

/**
 * Crée et retient l'état d'une fiche titre pour [artiste] et [titre], puis lance son chargement.
 */
@Composable
fun rememberEtatFicheTitre(artiste: String, titre: String): EtatFicheTitre {
    val radios = LocalContext.current.radios
    val scope = rememberCoroutineScope()
    // A new state is built whenever artiste or titre changes.
    val etat = remember(artiste, titre) { EtatFicheTitre(radios, scope, artiste, titre) }
    // Keyed on the state, so charger runs once per instance.
    LaunchedEffect(etat) { etat.charger() }
    return etat
}
