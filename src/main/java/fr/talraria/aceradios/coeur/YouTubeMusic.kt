package fr.talraria.aceradios.coeur

/**
 * YouTube Music : détection des liens youtube.com / youtu.be, extraction de l'id vidéo,
 * URL `watch?v=`, URL de recherche et listes `watch_videos?video_ids=`. Pur, sans Android.
 */
object YouTubeMusic {
    const val PAQUET = "com.google.android.apps.youtube.music"

    private val HOTES =
        setOf(
            "music.youtube.com",
            "youtube.com",
            "www.youtube.com",
            "m.youtube.com",
            "youtu.be",
            "www.youtu.be",
        )

    val ID_VIDEO = Regex("^[A-Za-z0-9_-]{11}$")

    /** Nombre maximal d'ids par URL `watch_videos?video_ids=`. */
    const val PAR_LIEN = 50

    /** Extrait l'id vidéo d'une URL YouTube (`watch?v=`, `youtu.be/`) ; null si non reconnu. */
    fun analyserLien(texte: String?): String? {
        texte ?: return null
        val url = Regex("https?://\\S+").find(texte.trim())?.value ?: texte.trim()
        // A host with a port, such as "youtube.com:443", is not in HOTES and gives null.
        val m = Regex("^https?://([^/?#]+)(/[^?#]*)?(\\?[^#]*)?").find(url) ?: return null
        val hote = m.groupValues[1].lowercase()
        if (hote !in HOTES) return null
        val chemin = m.groupValues[2]
        val query = m.groupValues[3].removePrefix("?")
        val id =
            when {
                hote.endsWith("youtu.be") -> chemin.removePrefix("/").substringBefore('/')
                // Only the /watch path is read, using its first v= parameter without URL decoding.
                // Other paths give null.
                chemin == "/watch" -> query.split('&').firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
                else -> null
            }
        return id?.takeIf { ID_VIDEO.matches(it) }
    }

    /** URL YouTube Music d'une vidéo. */
    fun urlWatch(id: String) = "https://music.youtube.com/watch?v=$id"

    /**
     * URL à ouvrir pour le morceau : l'id vidéo s'il est présent et valide, sinon une
     * recherche sur le couple artiste/titre.
     */
    fun url(t: TitreAime): String =
        t.youtube?.takeIf { ID_VIDEO.matches(it) }?.let(::urlWatch)
            ?: urlRecherche(t.artiste, t.titre)

    /**
     * Ids valides d'une liste, groupés par [PAR_LIEN], en URL YouTube `watch_videos?video_ids=`.
     * Ids invalides écartés silencieusement.
     */
    fun liensListe(ids: List<String>, hote: String = "www.youtube.com"): List<String> =
        ids.filter { ID_VIDEO.matches(it) }
            .chunked(PAR_LIEN)
            .map { "https://$hote/watch_videos?video_ids=${it.joinToString(",")}" }

    /** Texte de recherche construit par [RequeteMorceau.texte]. */
    private fun requete(artiste: String, titre: String): String =
        RequeteMorceau.texte(artiste, titre)

    /**
     * URL de recherche YouTube Music pour le couple artiste/titre (`+` encodé en `%20`).
     */
    fun urlRecherche(artiste: String, titre: String): String =
        "https://music.youtube.com/search?q=" + ApiSite.encoder(requete(artiste, titre)).replace("+", "%20")
}
