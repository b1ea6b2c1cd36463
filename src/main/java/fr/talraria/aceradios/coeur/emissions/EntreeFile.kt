package fr.talraria.aceradios.coeur.emissions

/**
 * Une entrée de la file d'écoute : un épisode en file d'attente. Elle garde le titre de l'épisode et le nom du
 * dossier pour l'afficher tel quel, ainsi que l'id de son dossier ([emission]), l'id de son épisode
 * ([episode]) et sa clé d'identité ([cle]). [image] est l'illustration de l'épisode s'il en a une propre,
 * sinon celle de son dossier. [date] est [Episode.date].
 */
data class EntreeFile(
    val emission: String,
    val episode: String,
    val cle: String,
    val titre: String,
    val nomEmission: String,
    val image: String? = null,
    val date: Long? = null,
    val nouveau: Boolean = false,
) {
    /** Vrai si cette entrée est l'épisode identifié par [episodeId] (id brut) ou par [cleEpisode] (clé d'identité). */
    fun estCet(episodeId: String, cleEpisode: String?): Boolean =
        episode == episodeId || (cleEpisode != null && cle == cleEpisode)

    /**
     * Entries built here always carry the key from CleEpisode.url, so estCet can still match them
     * by key when raw ids differ. The image stays null only if neither the episode nor the dossier
     * has one, and nouveau stays false unless the caller passes true.
     */
    companion object {
        /** Construit l'entrée à partir d'un dossier et d'un épisode, en gardant l'image de l'épisode s'il en a une propre, sinon celle du dossier. */
        fun de(emission: Emission, e: Episode, nouveau: Boolean = false) = EntreeFile(
            emission = emission.id,
            episode = e.id,
            cle = CleEpisode.url(e),
            titre = e.titre,
            nomEmission = emission.nom,
            image = e.image ?: emission.image,
            date = e.date,
            nouveau = nouveau,
        )
    }
}
