/*
 * Keeps what is needed to find a postponed episode again and resume it at its stored position,
 * taken as a snapshot of an Emission and an Episode.
 */
package fr.talraria.aceradios.coeur.emissions

/**
 * Un épisode reporté : de quoi le retrouver et le reprendre à sa position.
 */
data class EpisodeReporte(
    val emission: String,
    val episode: String,
    val cle: String,
    val titre: String,
    val nomEmission: String,
    val image: String?,
    val date: Long?,
    val url: String,
    val dureeS: Long?,
    val positionMs: Long,
    val reporteLe: Long
) {
    fun ref(passee: Boolean = false) = RefEpisode(emission, episode, cle, date, passee)
    /**
     * Matches on the episode id, or on the key only if it is non-empty, so an empty stored key
     * never matches by key.
     */
    fun estCet(id: String, cleEpisode: String?) = episode == id || (cle.isNotEmpty() && cle == cleEpisode)

    /**
     * Rebuilds an Episode from the stored fields, passing null for the one argument that is not
     * kept here.
     */
    fun episodeSecours() = Episode(episode, titre, date, dureeS, null, url, image)

    companion object {
        // The image falls back to the show's image, and a negative position is clamped to zero, so
        // -500 becomes 0.
        fun de(emission: Emission, e: Episode, positionMs: Long, maintenant: Long) =
            EpisodeReporte(
                emission = emission.id,
                episode = e.id,
                cle = CleEpisode.url(e),
                titre = e.titre,
                nomEmission = emission.nom,
                image = e.image ?: emission.image,
                date = e.date,
                url = e.url,
                dureeS = e.dureeS,
                positionMs = positionMs.coerceAtLeast(0L),
                reporteLe = maintenant
            )
    }
}
