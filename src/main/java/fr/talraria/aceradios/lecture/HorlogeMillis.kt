package fr.talraria.aceradios.lecture

/**
 * Horloge par défaut ([System.currentTimeMillis]), en millisecondes.
 */
internal val horlogeMillis: () -> Long = System::currentTimeMillis
