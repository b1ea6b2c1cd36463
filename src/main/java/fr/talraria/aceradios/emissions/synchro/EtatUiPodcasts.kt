package fr.talraria.aceradios.emissions.synchro

import fr.talraria.aceradios.coeur.emissions.synchro.EtatPublicPodcasts
import fr.talraria.aceradios.coeur.emissions.synchro.QuestionRecul
import fr.talraria.aceradios.coeur.emissions.synchro.RepriseAilleurs

/**
 * État de la synchronisation des podcasts, exposé à l'interface.
 */
data class EtatUiPodcasts(
    val demande: Boolean = false,
    val accepteAilleurs: Boolean = false,
    val consentement: Boolean? = null,
    val possible: Boolean = false,
    val questions: List<QuestionRecul> = emptyList(),
    val reprise: RepriseAilleurs? = null,
    val `public`: EtatPublicPodcasts? = null,
)
