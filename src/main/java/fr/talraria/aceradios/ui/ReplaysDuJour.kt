package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EpisodesDuJour
import fr.talraria.aceradios.getRadios
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Prépare, pour les émissions affichées, les épisodes disponibles à l'écoute pour la date
 * demandée.
 *
 * La fiche de chaque émission est demandée dans sa propre coroutine. Les erreurs d'un flux
 * isolé ne bloquent jamais l'affichage des autres émissions.
 */
@Composable
fun rememberReplaysDuJour(
    emissions: List<Emission>,
    jour: LocalDate,
): ReplaysJour {
    val radios = getRadios(LocalContext.current)
    // Sorting makes the keys depend on the set of ids, not their order, so reordering the same
    // emissions doesn't restart loading.
    val identifiants = emissions.map { it.id }.sorted()
    val resultat = remember(identifiants, jour) {
        // Loading starts true only when there are ids, because the effect returns early on an
        // empty list and would never clear it.
        mutableStateOf(ReplaysJour(chargement = identifiants.isNotEmpty(), parEmission = emptyMap()))
    }

    LaunchedEffect(identifiants, jour) {
        if (identifiants.isEmpty()) return@LaunchedEffect
        val copies = coroutineScope {
            // Duplicate ids are fetched only once.
            emissions.distinctBy { it.id }
                .map { emission ->
                    async {
                        // A failed fetch becomes null, which gives that emission an empty episode
                        // list and no blocage entry.
                        emission.id to runCatching { radios.emissions.fiche(emission) }.getOrNull()
                    }
                }
                .awaitAll()
        }
        // State is replaced only once every fetch has finished, so partial results never appear.
        resultat.value = ReplaysJour(
            chargement = false,
            parEmission = copies.associate { (id, copie) ->
                id to copie?.let { EpisodesDuJour.de(it, jour) }.orEmpty()
            },
            blocages = copies.mapNotNull { (id, copie) -> copie?.blocage?.let { id to it } }.toMap(),
        )
    }
    return resultat.value
}
