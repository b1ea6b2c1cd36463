package fr.talraria.aceradios.coeur

/**
 * Lecture du endpoint last-tracks des sites M6 (funradio.fr, rtl.fr, rtl2.fr).
 *
 * La réponse est un tableau de pistes ("artist", "title", "image",
 * "startDate", "endDate") ; les dates sont en millisecondes.
 */
object M6LastTracks {

    /** Site web portant le endpoint, selon le groupe M6. */
    fun site(groupe: String): String? = when (groupe) {
        "fun" -> "www.funradio.fr"
        "rtl" -> "www.rtl.fr"
        "rtl2" -> "www.rtl2.fr"
        else -> null
    }

    fun url(site: String, id: String): String = "https://$site/ws/live/$id/last-tracks"

    fun lire(texte: String, nomStation: String, maintenant: Long): LectureApi? {
        val tracks = liste(analyser(texte)) ?: return null
        // startDate and endDate are in ms and become seconds. Underscores in the artist become ",
        // ". Tracks without a start sort last.
        val tous = tracks.mapNotNull { element ->
            val piste = objet(element)
            Nettoyage.titre(
                artiste = texte(piste, "artist")?.replace("_", ", "),
                titre = texte(piste, "title"),
                nomStation = nomStation,
                debut = entier(piste, "startDate")?.let { it / 1000 },
                fin = entier(piste, "endDate")?.let { it / 1000 },
                pochette = texte(piste, "image"),
            )
        }.sortedByDescending { it.debut ?: 0L }

        // Un premier titre terminé depuis plus de 30 s n'est pas tenu pour courant.
        val courant = tous.firstOrNull()
            ?.takeIf { (it.fin ?: 0L) + 30 >= maintenant }
        // Without a current title, every track goes to recents. For example, with an end of 100, a
        // current time of 130 still counts as current, but 131 does not.
        return LectureApi(
            enCours = courant,
            historique = if (courant != null) tous.drop(1) else tous,
            attente = Rythme.attente(courant?.fin, maintenant),
        )
    }
}
