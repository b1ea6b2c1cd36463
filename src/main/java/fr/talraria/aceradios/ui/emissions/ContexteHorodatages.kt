package fr.talraria.aceradios.ui.emissions

/**
 * L'état du lecteur dont dépendent les horodatages.
 *
 * @property dureeMs durée de l'épisode courant, `null` si elle n'est pas connue.
 * @property enCours `true` si la lecture est en cours.
 */
data class ContexteHorodatages(val dureeMs: Long?, val enCours: Boolean)
