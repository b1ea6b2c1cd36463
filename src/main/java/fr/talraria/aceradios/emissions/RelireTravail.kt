package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import kotlinx.coroutines.CoroutineScope

/**
 * Relit les émissions suivies sans lever d’exception : tout échec est capturé dans le [Result].
 */
internal class RelireTravail(
    private val episodes: SignalementEpisodes,
    private val suivies: List<Emission>,
) {
    /**
     * runCatching also catches cancellation, so that also comes back as a failed Result.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<List<NouvelEpisode>> =
        runCatching { episodes.relire(suivies) }
}
