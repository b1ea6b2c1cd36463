/*
 * Enum of three cases, INCONNU, PAS_AIME and AIME, carrying no data.
 */
package fr.talraria.aceradios.coeur

enum class EtatCoeur { INCONNU, PAS_AIME, AIME }
