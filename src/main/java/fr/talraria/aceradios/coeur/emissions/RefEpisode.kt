package fr.talraria.aceradios.coeur.emissions

/**
 * Matching ignores date and passee, and an empty cle never matches by key.
 */
data class RefEpisode(
    val emission: String,
    val episode: String,
    val cle: String,
    val date: Long? = null,
    val passee: Boolean = false,
) {
    /** Indulgent : identique si même émission ET (même id d'épisode OU même clé non vide). */
    fun est(e: String, id: String, cleEpisode: String?): Boolean =
        emission == e && (episode == id || (cle.isNotEmpty() && cle == cleEpisode))
}
