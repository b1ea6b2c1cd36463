package fr.talraria.aceradios.coeur.emissions

/**
 * Un problème signalé sur une émission ou un épisode, et l'état de son envoi.
 */
data class ProblemeSignale(
    val cible: CibleProbleme,
    val emission: String,
    val episode: String?,
    val motif: String,
    val texte: String = "",
    val envoye: Boolean = false,
    val le: Long = 0,
    val erreur: String? = null,
) {
    /**
     * Built only from target, programme and episode: motif, text and send state never change it.
     */
    val cle: String get() = cle(cible, emission, episode)

    companion object {
        fun cle(cible: CibleProbleme, emission: String, episode: String?) =
            "${cible.code}|$emission|${episode ?: ""}"
    }
}
