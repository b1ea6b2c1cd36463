package fr.talraria.aceradios.coeur.emissions

/** Quand relire un flux (instants en millisecondes). */
object CadenceFlux {
    /** Un flux lu ou en échec depuis moins longtemps n'est pas relu à la fin d'un épisode. */
    const val RELAIS_MS = 15 * 60_000L

    /** À la fin d'un épisode : ni contrôlé ni en échec depuis moins de [RELAIS_MS] (horloge revenue en arrière : on relit). */
    fun aRelireRelais(verifieLe: Long, echecLe: Long, maintenant: Long): Boolean =
        listOf(verifieLe, echecLe).all { it > maintenant || maintenant - it >= RELAIS_MS }
}
