/*
 * Turns a Radio France livemeta JSON response into a LectureApi with at most a current title, no
 * history and a refresh delay. The title comes from now.secondLine split on " • ", and a cover URL
 * is built only when the cover value is 8 to 64 hex digits or dashes.
 */
package fr.talraria.aceradios.coeur

/**
 * Lecture de livemeta (Radio France) :
 *   https://api.radiofrance.fr/livemeta/live/{id}/transistor_musical_player
 *
 * `now.secondLine` réunit l'artiste et le titre (« artiste • titre ») ;
 * `now.cover` est un uuid pikapi.
 */
object Livemeta {

    /** Pochette pikapi d'un uuid livemeta. */
    private const val POCHETTE = "https://www.radiofrance.fr/pikapi/images/%s/200x200"

    /**
     * Builds the address whose response lire parses.
     */
    fun url(rfId: Int): String =
        "https://api.radiofrance.fr/livemeta/live/$rfId/transistor_musical_player"

    fun lire(texte: String, nomStation: String, maintenant: Long): LectureApi? {
        val racine = objet(analyser(texte)) ?: return null
        val now = objet(racine["now"])

        val reunis = texte(now, "secondLine").orEmpty()
        // Without the separator, courant stays null but a reading is still returned, so refreshing
        // goes on.
        val separateur = reunis.indexOf(" • ")
        val courant = if (separateur < 0) null
            else Nettoyage.titre(
                reunis.substring(0, separateur),
                reunis.substring(separateur + 3),
                nomStation,
                entier(now, "startTime"),
                entier(now, "endTime"),
                pochette = texte(now, "cover")
                    ?.takeIf { uuid -> uuid.matches(Regex("^[0-9a-fA-F-]{8,64}$")) }
                    ?.let { POCHETTE.format(it) },
            )

        val delai = entier(racine, "delayToRefresh")?.let { it / 1000 } ?: 60L
        val fin = entier(now, "endTime")
        // Example: delai 60 with the end 20 s away gives min(60, 25) = 25, which is then raised to
        // 30.
        val attente = if (fin != null && fin > maintenant) minOf(delai, fin - maintenant + 5) else delai
        return LectureApi(
            enCours = courant,
            historique = emptyList(),
            attente = attente.coerceIn(30, 300),
        )
    }
}
