package fr.talraria.aceradios.coeur.emissions

/**
 * Résultat complet de l'analyse d'un épisode. Les champs facultatifs sont `null`
 * si l'information n'a pas pu être obtenue.
 */
data class AnalyseEpisode(
    /** État global de l'analyse. */
    val etat: EtatAnalyse,
    /** Plages publicitaires. */
    val pubs: List<PlagePub>,
    /** Début du contenu réel (ms). `null` si indéterminé. */
    val debutContenuMs: Long?,
    /** Fin du contenu réel (ms). `null` si indéterminé. */
    val finContenuMs: Long?,
    /** Sonie (LUFS), `null` si indisponible. */
    val sonieLufs: Double?,
    /** Durée totale analysée (ms). `null` si indéterminée. */
    val dureeMs: Long? = null,
    /** Signature d'intro/outro de l'épisode, `null` si aucune. */
    val signature: SignatureTrames? = null,
    /** Vrai si l'analyse a pu lire la structure en trames. */
    val tramesDisponibles: Boolean = false
) {
    /** Vrai si l'analyse a abouti (même sans pubs). */
    val disponible: Boolean get() = etat == EtatAnalyse.OK
}
