package fr.talraria.aceradios.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios

/** « Sobriété » : le mode économe ([fr.talraria.aceradios.coeur.Sobriete]). */
@Composable
fun CarteSobriete() {
    val sobriete = LocalContext.current.radios.sobriete
    val econome by sobriete.econome.collectAsStateWithLifecycle()
    Carte("Sobriété") {
        Interrupteur("Mode économe", econome, sobriete::changerEconome)
        Text(
            "Relectures des titres et des listes moins fréquentes, caches gardés plus longtemps, " +
                "pas de préchargement de la station suivante.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
