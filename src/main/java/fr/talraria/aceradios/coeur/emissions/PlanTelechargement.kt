package fr.talraria.aceradios.coeur.emissions

/**
 * Télécharger une émission avant de la lire : les décisions, en code pur, sans Android.
 */
object PlanTelechargement {
    /** Combien de fois de suite on réessaie. */
    const val ESSAIS_MAX = 3

    /** Attente avant chaque réessai, qui s'allonge. */
    val ATTENTES_S = listOf(10, 60)

    /** Taille du cache par défaut, en Mo. */
    const val TAILLE_DEFAUT_MO = 2048

    /** Tailles de cache possibles, en Mo. */
    val TAILLES_MO = listOf(512, 1024, 2048, 4096)

    /** L'échec après [tentatives] essais, avec l'attente avant le suivant ; aucune une fois [ESSAIS_MAX] atteint. */
    fun apresEchec(tentatives: Int): EtatTelechargement.Echec {
        val n = tentatives
        // Attempt 1 waits 10 s and attempt 2 waits 60 s; any index outside the list, such as 0,
        // falls back to the last wait.
        val suite = if (n >= ESSAIS_MAX) null else ATTENTES_S.getOrElse(n - 1) { ATTENTES_S.last() }
        return EtatTelechargement.Echec(tentatives = n, prochainEssaiS = suite)
    }

    /** 0..100, ou rien si la taille est inconnue. */
    fun pourcentage(recus: Long, total: Long): Int? {
        if (total <= 0) return null
        // Example: 512 received out of 2048 gives 25; the clamp keeps it at 100 if more arrives
        // than announced.
        val p = recus * 100 / total
        return p.toInt().coerceIn(0, 100)
    }

    /**
     * Le message à afficher ; null tant qu'il n'y a rien à dire.
     */
    fun message(titre: String, etat: EtatTelechargement): String? =
        when (etat) {
            is EtatTelechargement.EnCours -> {
                // When the size is unknown, the percentage suffix is simply left out.
                val reste = pourcentage(etat.recus, etat.total)?.let { p -> " : $p %" } ?: ""
                "Téléchargement de $titre$reste — lecture ensuite"
            }
            // null quand il n'y a pas de réessai prévu (essais épuisés).
            is EtatTelechargement.Echec -> etat.prochainEssaiS?.let {
                "Téléchargement de $titre interrompu : nouvel essai dans $it s"
            }
            EtatTelechargement.Pret -> null
        }

    /**
     * Faut-il attendre la fin du téléchargement avant de lire ? Non si la lecture est immédiate ou le fichier
     * complet, ni quand seul le wifi est permis et qu'on est sur le réseau mobile.
     */
    fun doitAttendre(fichierComplet: Boolean, wifiSeulement: Boolean, reseauMobile: Boolean, immediat: Boolean = false): Boolean =
        !immediat && !fichierComplet && (!wifiSeulement || !reseauMobile)

    /**
     * Faut-il lire sans attendre le téléchargement ? Oui quand c'est demandé, ou quand rien ne joue.
     */
    fun lectureImmediate(demandee: Boolean, rienNeJoue: Boolean): Boolean =
        demandee || rienNeJoue

    /** Faut-il précharger ? Pas sur le réseau mobile quand seul le wifi est permis. */
    fun precharger(wifiSeulement: Boolean, reseauMobile: Boolean): Boolean =
        !wifiSeulement || !reseauMobile

    /**
     * Âge, en secondes, au-delà duquel un fichier déjà écouté est effacé : une semaine.
     */
    const val AGE_ECOUTES_S = 604_800L

    /**
     * Les ids des fichiers à effacer : d'abord les fichiers écoutés plus vieux qu'[AGE_ECOUTES_S], puis, tant que
     * le total dépasse [tailleMax], les autres fichiers. Les ids de [proteges] ne sont jamais rendus.
     */
    fun asupprimer(
        fichiers: List<FichierCache>,
        maintenant: Long,
        tailleMax: Long,
        proteges: Set<String> = emptySet(),
    ): List<String> {
        val effacables = fichiers.filter { it.id !in proteges }
        // Old listened files are removed whatever the size limit, even when the cache already
        // fits.
        val obsoletes = effacables.filter { it.ecoute && maintenant - it.modifieLe > AGE_ECOUTES_S }
        val restants = effacables.filter { it !in obsoletes }
        // Protected files still count in the total although they are never removed, so the loop
        // can run out of candidates while still above the limit.
        var total = fichiers.sumOf { it.octets } - obsoletes.sumOf { it.octets }
        val sacrifies = mutableListOf<FichierCache>()
        // Les fichiers écoutés d'abord, puis les plus anciens.
        for (e in restants.sortedWith(
            compareByDescending<FichierCache> { it.ecoute }.thenBy { it.modifieLe }
        )) {
            // Stops as soon as the total fits, so only as many files as needed are sacrificed.
            if (total <= tailleMax) break
            sacrifies.add(e)
            total -= e.octets
        }
        return (obsoletes + sacrifies).map { it.id }
    }
}
