package fr.talraria.aceradios.emissions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Attend le résultat du travail de relecture.
 */
internal class AttenteTravail(
    private val travail: Deferred<Result<List<NouvelEpisode>>>,
) {
    /**
     * The scope is unused; awaiting a cancelled job throws rather than returning a Result.
     */
    suspend operator fun invoke(scope: CoroutineScope): Result<List<NouvelEpisode>> = travail.await()
}
