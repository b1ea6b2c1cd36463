package fr.talraria.aceradios.coeur.emissions

/** Les boutons du lecteur pendant un épisode. */
enum class CommandeEpisode { PASSER_PUB, REECOUTER_PUB, PAS_UNE_PUB, SIGNALER_PUB, AVANCER_30, EMISSION_SUIVANTE }
