package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.Emission

/**
 * L'aiguillage des sources : une émission du catalogue passe par le [serveur], les autres
 * (émissions perso, catalogue pas encore chargé) par la lecture [local]e de leur flux.
 */
class SourceAiguillee(
    private val local: LecteurFlux,
    private val serveur: SourceServeur,
    private val dansCatalogue: (String) -> Boolean,
) : SourceEpisodes {
    private fun pour(e: Emission): SourceEpisodes = if (dansCatalogue(e.id)) serveur else local

    override suspend fun verifier(e: Emission, geste: Boolean): CopieFlux = pour(e).verifier(e, geste)

    override suspend fun apercu(e: Emission): CopieFlux = pour(e).apercu(e)
}
