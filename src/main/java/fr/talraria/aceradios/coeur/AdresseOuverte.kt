package fr.talraria.aceradios.coeur

/**
 * Convertit une adresse YouTube Music (morceau ou recherche) en son
 * équivalent sur le site YouTube général ; toute autre adresse est rendue
 * telle quelle.
 */
object AdresseOuverte {

    /** Adresse de vidéo servant d'exemple. */
    const val ESSAI = "https://www.youtube.com/watch?v=dQw4w9WgXcQ"

    /**
     * Only an 11-character id of letters, digits, '_' or '-' matches; v may follow other
     * parameters, and anything from '&' or '#' is dropped.
     */
    private val WATCH = Regex(
        """^https://music\.youtube\.com/watch\?(?:.*&)?v=([A-Za-z0-9_-]{11})(?:[&#].*)?$""",
    )
    private val RECHERCHE = Regex("""^https://music\.youtube\.com/search\?(?:.*&)?q=([^&#]*)(?:[&#].*)?$""")

    fun convertir(url: String): String {
        WATCH.find(url)?.let { return "https://www.youtube.com/watch?v=${it.groupValues[1]}" }
        // The q value is copied without decoding or re-encoding.
        RECHERCHE.find(url)?.let { return "https://www.youtube.com/results?search_query=${it.groupValues[1]}" }
        return url
    }
}
