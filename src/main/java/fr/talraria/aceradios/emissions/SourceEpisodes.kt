package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.Emission

/** Une source des épisodes d'une émission : le flux lu ici même ([LecteurFlux]) ou le serveur partagé ([SourceServeur]). */
interface SourceEpisodes {
    /** Vérifie le flux de [e] et garde la copie ; [geste] dit qu'un geste de l'utilisateur l'a demandé. */
    suspend fun verifier(e: Emission, geste: Boolean = false): CopieFlux

    /** Lit le flux de [e] sans rien garder. */
    suspend fun apercu(e: Emission): CopieFlux
}
