package fr.talraria.aceradios.coeur

/**
 * Décisions et réglages du préchargement (connexion anticipée de la
 * prochaine radio). Pur Kotlin : testé sur la JVM.
 */
object Prechargement {

    /** Cadence de rafraîchissement du titre suivant. */
    const val RAFRAICHIR_TITRE_MS = 60_000L

    /** Durée de validité d'un titre obtenu. */
    const val TITRE_VALIDE_MS = 90_000L

    /** Au-delà, la bascule se fait au bord du direct. */
    const val RETARD_MAX_MS = 30_000L

    /** Taille du tampon. */
    const val TAMPON_MS = 30_000

    /** Tampon nécessaire pour jouer. */
    const val TAMPON_POUR_JOUER_MS = 500

    /** Consommation indiquée. */
    const val CONSOMMATION = "1 Mo par minute"

    /** Durée du fondu. */
    const val FONDU_MS = 300L

    /** Sans son entendu, délai après lequel on précharge quand même. */
    const val SANS_SON_MS = 8_000L

    /** Station stable depuis ce délai avant de précharger. */
    const val STABLE_MS = 400L

    /** Durée de lecture sur réseau facturé avant suspension. */
    const val LIMITE_SILENCIEUX_FACTURE_MS = 2 * 60_000L

    /**
     * WIFI depends only on the caller's unmetered flag. JAMAIS refuses even on Wi-Fi.
     */
    fun autorise(mode: ModePrechargement, reseauNonFacture: Boolean): Boolean = when (mode) {
        ModePrechargement.JAMAIS -> false
        ModePrechargement.TOUJOURS -> true
        ModePrechargement.WIFI -> reseauNonFacture
    }

    /**
     * Station stable depuis [STABLE_MS], mode autorisé, et son entendu ou
     * [SANS_SON_MS] écoulés.
     */
    fun peutPrecharger(
        stableDepuisMs: Long?,
        maintenantMs: Long,
        mode: ModePrechargement,
        reseauNonFacture: Boolean,
        sonEntendu: Boolean = true,
    ): Boolean = stableDepuisMs != null &&
        maintenantMs - stableDepuisMs >= STABLE_MS &&
        autorise(mode, reseauNonFacture) &&
        (sonEntendu || maintenantMs - stableDepuisMs >= SANS_SON_MS)

    /** Bascule au bord du direct sur erreur si on est en retard sur la fenêtre. */
    fun surErreur(enRetardSurLaFenetre: Boolean): Bascule? =
        if (enRetardSurLaFenetre) Bascule.BORD_DU_DIRECT else null

    /** Bord du direct si suspendu depuis plus de [RETARD_MAX_MS], sinon tampon. */
    fun bascule(suspenduDepuisMs: Long?, maintenantMs: Long): Bascule =
        if (suspenduDepuisMs != null && maintenantMs - suspenduDepuisMs > RETARD_MAX_MS) {
            // Requires strictly more than 30 s of suspension. A null timestamp always resumes from
            // the buffer.
            Bascule.BORD_DU_DIRECT
        } else {
            Bascule.TAMPON
        }

    /**
     * Fin de l'accroche (ms epoch) : fin de la pub vue si sa durée est entre
     * 1 et 120 s, sinon fin du préroll s'il est entre 1 et 120 s, sinon null.
     */
    fun finAccroche(
        connecteMs: Long,
        prerollS: Int?,
        pubVueMs: Long?,
        pubDureeMs: Long?,
    ): Long? {
        // An observed ad takes precedence over the preroll. Durations outside 1–120 s are ignored
        // for both.
        if (pubVueMs != null && pubDureeMs != null && pubDureeMs in 1_000..120_000) {
            return pubVueMs + pubDureeMs
        }
        // Example: connected at T with a 15 s preroll, the hook ends at T + 15 000 ms.
        if (prerollS != null && prerollS in 1..120) return connecteMs + prerollS * 1000L
        return null
    }

    /** Secondes d'accroche restantes ; null si elle n'est pas connue ou passée. */
    fun accrocheRestanteS(fin: Long?, maintenantMs: Long): Int? {
        if (fin == null) return null
        // Rounds up to whole seconds: 1 ms or 1 000 ms left gives 1 s, and 1 001 ms gives 2 s.
        val s = ((fin - maintenantMs + 999) / 1000).toInt()
        // Zero or negative means the hook is over, which is reported as null.
        return s.takeIf { it > 0 }
    }

    /** Faut-il relire le titre ? */
    fun titreARafraichir(dernierMs: Long?, maintenantMs: Long): Boolean =
        dernierMs == null || maintenantMs - dernierMs >= RAFRAICHIR_TITRE_MS

    /** Titre obtenu pour la cible, depuis au plus [TITRE_VALIDE_MS]. */
    fun titreUtilisable(
        stationTitre: String?,
        cible: String,
        obtenuMs: Long,
        maintenantMs: Long,
    ): Boolean =
        stationTitre == cible && maintenantMs - obtenuMs in 0..TITRE_VALIDE_MS

    /** Suspendre après [LIMITE_SILENCIEUX_FACTURE_MS] de lecture sur réseau facturé. */
    fun suspendre(reseauNonFacture: Boolean, joueDepuisMs: Long, maintenantMs: Long): Boolean =
        !reseauNonFacture && maintenantMs - joueDepuisMs >= LIMITE_SILENCIEUX_FACTURE_MS
}
