package fr.talraria.aceradios.coeur.emissions.synchro

/**
 * Une situation d'avertissement décrite par le coeur : épisode concerné,
 * position ici et position annoncée ailleurs.
 */
data class QuestionRecul(
    /** Episode concerne. */
    val cle: String,
    val emission: String,
    val episode: String,
    val titre: String,
    /** Position actuelle sur cet appareil (ms). */
    val iciMs: Long,
    /** Position annoncee ailleurs (ms). */
    val laBasMs: Long,
    /** Nom (ou etiquette) de l'autre appareil. */
    val appareil: String,
    val recu: EpisodeRegistre,
)
