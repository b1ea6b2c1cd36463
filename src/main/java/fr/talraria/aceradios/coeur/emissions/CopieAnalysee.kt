package fr.talraria.aceradios.coeur.emissions

import kotlin.math.abs

/**
 * Dit si l'analyse du serveur porte sur la copie lue ici, d'après les durées.
 */
object CopieAnalysee {

    const val MESSAGE_AUTRE_COPIE =
        "Analyse faite sur une autre copie du fichier : ses pubs ne sont pas " +
        "appliquées ici."

    /** Écart de durée toléré entre la copie analysée et la copie lue. */
    const val TOLERANCE_MS = 1_000L

    /**
     * Compare la durée analysée par le serveur à celle lue ici.
     */
    fun verifier(dureeAnalyseMs: Long?, dureeLueMs: Long?): VerdictCopie = when {
        // Pas de durée lue : on n'invente pas d'avertissement.
        dureeLueMs == null || dureeLueMs <= 0L -> VerdictCopie.ATTENTE
        // A known local duration with no server duration counts as another copy, not as waiting.
        dureeAnalyseMs == null || dureeAnalyseMs <= 0L -> VerdictCopie.AUTRE
        // Inclusive bound: reading 3_600_000 against an analysed 3_600_900 differs by 900, so it
        // is the same copy; a gap of exactly 1000 still is.
        abs(dureeLueMs - dureeAnalyseMs) <= TOLERANCE_MS -> VerdictCopie.MEME
        else -> VerdictCopie.AUTRE
    }

    /**
     * Le message affiché quand l'analyse porte sur une autre copie.
     */
    fun messageAutreCopie(pubsTrouvees: Int): String = when {
        // Same text as MESSAGE_AUTRE_COPIE; zero or a negative count takes the second message.
        pubsTrouvees > 0 ->
            "Analyse faite sur une autre copie du fichier : ses pubs ne sont " +
            "pas appliquées ici."

        else ->
            "Le serveur n'a trouvé aucune pub sur une autre copie de cet " +
            "épisode : rien à appliquer ici."
    }

    /**
     * Le nombre de pubs de ce fichier trouvées en comparant les copies de l'épisode.
     */
    fun messagePubsFichier(n: Int): String =
        if (n == 1) "Une pub de ce fichier a été trouvée en comparant les copies de l'épisode."
        else "$n pubs de ce fichier ont été trouvées en comparant les copies de l'épisode."
}
