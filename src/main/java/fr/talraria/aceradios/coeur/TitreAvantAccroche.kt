/*
 * Guesses which track a station is playing before anyone listens, using three sources. The site's
 * now-playing entry wins outright while it is still playing. Otherwise the API title and the last
 * history entry compete, and among those still playing the one that started most recently wins.
 * passe defines "still playing": before the end time when that is known, otherwise within
 * DUREE_MAX_S of the start.
 */
package fr.talraria.aceradios.coeur

/**
 * Le titre probable d'une station avant qu'on l'écoute : ce que le site annonce, sinon le plus
 * récent, entre l'API de titres et le dernier titre de l'historique, qui passe encore.
 */
object TitreAvantAccroche {

    /** Durée (s) au-delà de laquelle un titre sans fin connue est tenu pour fini. */
    const val DUREE_MAX_S = 360L

    /**
     * [site] l'emporte s'il passe encore à [maintenant] (s) ; sinon [api] ou [historique], le
     * plus récemment commencé de ceux qui passent encore. Un titre de l'API sans début est tenu
     * pour en cours. null si aucun.
     */
    fun choisir(site: EnCoursSite?, api: Titre?, historique: EntreeHistorique?, maintenant: Long): Titre? {
        // A blank title disqualifies the site entry even when its times are valid.
        if (site != null && site.titre.isNotBlank() && passe(site.depuis, site.fin, maintenant)) {
            return Titre(site.artiste, site.titre, site.depuis, site.fin, site.pochette)
        }
        val candidats = listOfNotNull(
            api?.takeIf { it.titre.isNotBlank() && (it.debut == null || passe(it.debut, it.fin, maintenant)) },
            historique?.takeIf { it.titre.isNotBlank() && passe(it.debut, it.fin, maintenant) }
                ?.let { Titre(it.artiste, it.titre, it.debut, it.fin, it.pochette) },
        )
        // An API title without a start is ranked as starting now, so it beats any history entry
        // that started earlier.
        return candidats.maxByOrNull { it.debut ?: maintenant }
    }

    /**
     * Example: start 1000, no end, now 1300 gives a difference of 300, which is within 0..360, so
     * it passes. At now 1400 it fails, and a start later than now also fails because the
     * difference is negative.
     */
    private fun passe(debut: Long, fin: Long?, maintenant: Long): Boolean =
        if (fin != null) fin > maintenant else maintenant - debut in 0..DUREE_MAX_S
}
