package fr.talraria.aceradios.coeur.emissions

/**
 * Suivi local d'une émission : où en est l'auditeur, mode de lecture, réglages.
 * Immuable : les transitions renvoient une nouvelle instance.
 */
data class SuiviEmission(
    val id: String,
    val mode: ModeSuivi,
    val depuis: Long,
    /** Épisodes terminés (ids et clés notées). Borné à [MAX_ECOUTES]. */
    val ecoutes: List<String> = emptyList(),
    /** Épisode actuellement en cours, et sa position (ms) pour reprise. */
    val enCours: String? = null,
    val positionMs: Long = 0L,
    /** Saut de début (s), par émission. */
    val sautDebutS: Int = 0,
    /** Les épisodes datés (ms) jusqu'à cet instant inclus sont dépassés. 0 = aucun. */
    val passeJusqua: Long = 0L,
    /** Vitesse mémorisée par émission. */
    val vitesse: Double = 1.0,
    /** 0 = pas prioritaire ; sinon instant (ms) où l'émission a été montée en priorité.
     *  Détermine l'ordre relatif des prioritaires. */
    val prioritaireDepuis: Long = 0L,
    /** Position reprenable par clé canonique [CleEpisode.url] (clés notées, cf. [alias]) ou par id. */
    val positionsParCle: Map<String, Long> = emptyMap(),
    /** Clé de l'épisode en cours (portée par la position ; [enCours] reste l'id). */
    val enCoursCle: String? = null,
    /** Durée connue de [enCours] (ms), 0 si inconnue. */
    val enCoursDureeMs: Long = 0L,
    /** Migration : clé rencontrée → clé sous laquelle la noter. */
    val alias: Map<String, String> = emptyMap(),
    /** `null` = pas encore choisi ; `true`/`false` = choix mémorisé. */
    val sansBlancs: Boolean? = null,
) {
    val prioritaire: Boolean get() = prioritaireDepuis > 0L

    /** Clé sous laquelle noter [cle] : sa forme migrée si un alias existe. */
    fun cleNotee(cle: String): String = alias[cle] ?: cle

    /**
     * Termine [episode] puis relève [passeJusqua] à [date] si elle est plus récente.
     * Ne baisse jamais la barre existante.
     */
    fun passer(episode: String, date: Long?, cle: String? = null): SuiviEmission {
        val apres = termine(episode, cle)
        // A null date, or one not above the bar, still finishes the episode.
        return if (date != null && date > passeJusqua) apres.copy(passeJusqua = date) else apres
    }

    /** Relève `passeJusqua` à `date - 1` (jamais à la baisse). */
    fun depasserAvant(date: Long): SuiviEmission {
        // estDepasse uses <=, so an episode dated exactly date stays unpassed. For date=5000 the
        // bar is 4999.
        val plancher = date - 1
        return if (plancher > passeJusqua) copy(passeJusqua = plancher) else this
    }

    /** Marque un épisode terminé et oublie sa reprise. */
    fun termine(episode: String, cle: String? = null): SuiviEmission = copy(
        ecoutes = ajoutes(episode, cle),
        enCours = null,
        positionMs = 0L,
        positionsParCle = positionsParCle
            - listOfNotNull(cle?.let(::cleNotee), episode),
        enCoursCle = null,
        enCoursDureeMs = 0L,
    )

    /** Marque écouté ; s'il est en cours, il est aussi terminé. */
    fun marqueEcoute(episode: String, cle: String? = null): SuiviEmission =
        if (enCours == episode) termine(episode, cle)
        else copy(ecoutes = ajoutes(episode, cle))

    /** Retire explicitement un épisode de l'historique « écouté » et libère sa reprise. */
    fun marqueNonEcoute(
        episode: String,
        cle: String? = null,
        date: Long? = null,
    ): SuiviEmission {
        // The filter checks both the raw key and its noted form, while ajoutes stores only the
        // noted form.
        val cleNotee = cle?.let(::cleNotee)
        // The bar drops only if it covers date, to date - 1 and never below 0. With
        // passeJusqua=1000 and date=900 it becomes 899, so that episode is no longer passed. A
        // later date leaves the bar as is.
        return copy(
            ecoutes = ecoutes.filterNot { it == episode || it == cle || it == cleNotee },
            enCours = enCours.takeIf { it != episode },
            positionMs = if (enCours == episode) 0L else positionMs,
            passeJusqua = date?.takeIf { passeJusqua >= it }?.minus(1)?.coerceAtLeast(0L)
                ?: passeJusqua,
            positionsParCle = positionsParCle
                - listOfNotNull(cle?.let(::cleNotee), episode),
            enCoursCle = enCoursCle.takeIf { enCours != episode },
            enCoursDureeMs = if (enCours == episode) 0L else enCoursDureeMs,
        )
    }

    private fun ajoutes(episode: String, cle: String?): List<String> {
        val cleNotee = cle?.let(::cleNotee)
        // Existing copies of the id and noted key are dropped before appending both, so re-marking
        // moves an episode to the newest end. takeLast then forgets the oldest. Each call can use
        // two slots, so a full list of 600 loses its two oldest entries.
        return (ecoutes.filterNot { it == episode || it == cleNotee } + listOfNotNull(episode, cleNotee)).takeLast(MAX_ECOUTES)
    }

    /** Écouté si son id ou sa clé notée figure dans [ecoutes]. */
    fun estEcoute(e: Episode): Boolean =
        e.id in ecoutes || cleNotee(CleEpisode.url(e)) in ecoutes

    /** Écouté, ou daté au plus tard de [passeJusqua]. */
    fun estDepasse(e: Episode): Boolean =
        estEcoute(e) || (passeJusqua > 0 && e.date != null && e.date!! <= passeJusqua)

    /** Position importée connue pour un épisode non dépassé. */
    fun commenceAilleurs(e: Episode): Boolean =
        positionImportee(e) != null && !estDepasse(e)

    /** Reprenable = en mode DERNIER, pas encore écouté, avec une position connue
     *  (via l'épisode en cours, la clé canonique de l'épisode, ou son id). */
    fun estReprenable(e: Episode): Boolean =
        mode == ModeSuivi.DERNIER && !estEcoute(e) &&
            ((enCours == e.id && positionMs > 0) || positionImportee(e) != null)

    /** Vitesse validée (aligne sur [VitessesEmission.regler]). */
    fun avecVitesse(v: Double): SuiviEmission = copy(vitesse = VitessesEmission.regler(v))

    /** Monte ou retire (remise à 0) l'émission des prioritaires. */
    fun avecPriorite(prioritaire: Boolean, maintenant: Long): SuiviEmission = copy(
        prioritaireDepuis = when {
            // 0 means not prioritaire, so a maintenant of 0 or less is stored as 1 to keep the
            // flag set.
            !prioritaire -> 0L
            prioritaireDepuis > 0 -> prioritaireDepuis   // déjà prioritaire : ordre inchangé
            else -> maintenant.coerceAtLeast(1L)
        },
    )

    /** Note la position de lecture ; sous [DEBUT_MS], la reprise de l'épisode en cours est effacée. */
    fun enPosition(episode: String, ms: Long, cle: String? = null, dureeMs: Long? = null): SuiviEmission = when {
        // Un épisode déjà écouté n'est pas repris (garde alignée sur estReprenable).
        episode in ecoutes -> this
        // The previous key and duration are kept only when the same episode continues. Switching
        // episodes without them resets them to null and 0. A dureeMs of 0 or less counts as
        // unknown.
        ms >= DEBUT_MS -> copy(
            enCours = episode,
            positionMs = ms,
            enCoursCle = cle?.let(::cleNotee) ?: enCoursCle.takeIf { enCours == episode },
            enCoursDureeMs = dureeMs?.takeIf { it > 0 } ?: enCoursDureeMs.takeIf { enCours == episode } ?: 0L,
        )
        // Below DEBUT_MS, seeking the current episode back to 3000 ms forgets its reprise. Another
        // episode under the threshold is ignored.
        enCours == episode -> copy(enCours = null, positionMs = 0L, enCoursCle = null, enCoursDureeMs = 0L)
        else -> this
    }

    /** Reprise en ms : seulement pour l'épisode en cours. */
    fun reprise(episode: String): Long = if (enCours == episode) positionMs else 0L

    /** Reprise via l'épisode en cours, sinon la position notée par clé ou par id. */
    fun reprise(e: Episode): Long = reprise(e.id).takeIf { it > 0L } ?: positionImportee(e) ?: 0L

    /** Position reprenable pour cet épisode : clé canonique notée, sinon id. */
    private fun positionImportee(e: Episode): Long? =
        positionsParCle[cleNotee(CleEpisode.url(e))] ?: positionsParCle[e.id]

    /** Départ effectif de l'épisode : la reprise d'abord, sinon le saut de début
     *  borné à [SAUT_MAX_S] s. */
    fun depart(episode: String): Long =
        reprise(episode).takeIf { it > 0L } ?: (sautDebutS.coerceIn(0, SAUT_MAX_S) * 1000L)

    /**
     * Unlike depart(String), this also uses positionsParCle. A sautDebutS of 200 gives 120000 ms,
     * and a negative one gives 0.
     */
    fun depart(e: Episode): Long =
        reprise(e).takeIf { it > 0L } ?: (sautDebutS.coerceIn(0, SAUT_MAX_S) * 1000L)

    companion object {
        /** Saut de début plafonné (s). */
        const val SAUT_MAX_S = 120

        /** Valeurs proposées pour le saut (secondes) — 0 = pas de saut. */
        val SAUTS_PROPOSES = listOf(0, 15, 30, 45, 60)

        /** Seuil d'enregistrement de la position (ms). */
        const val DEBUT_MS = 5_000L

        /** Plafond d'épisodes écoutés mémorisés (les plus anciens sont oubliés). */
        const val MAX_ECOUTES = 600
    }
}
