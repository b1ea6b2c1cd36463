package fr.talraria.aceradios.coeur.emissions.synchro

/**
 * État affichable de la synchro des podcasts.
 */
data class EtatPublicPodcasts(
    /** `null` = jamais tranché. */
    val consentement: Boolean?,
    val possible: Boolean,
    val serveurActif: Boolean,
    val ancienSite: Boolean,
    val demande: Boolean,
    val accepteAilleurs: Boolean,
    val emissions: Int,
    val episodes: Int,
    val questions: Int,
    val nonRelayees: List<String>,
)
