package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import kotlinx.coroutines.CoroutineScope

/**
 * Encapsule la coroutine d'une vérification du flux d'une émission par le lecteur ; un échec du
 * lecteur est ignoré.
 */
internal class VerifierEmission(private val emissions: ServiceEmissions, private val emission: Emission) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The result is discarded, so cancellation is swallowed here as well.
        runCatching { emissions.lecteur.verifier(emission) }
    }
}
