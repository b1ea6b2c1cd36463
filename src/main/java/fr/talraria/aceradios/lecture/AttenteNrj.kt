package fr.talraria.aceradios.lecture

import kotlinx.coroutines.delay

/**
 * Attente (suspendue) de la durée donnée en millisecondes.
 */
internal val attenteNrj: suspend (Long) -> Unit = { millis -> delay(millis) }
