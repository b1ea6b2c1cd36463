/*
 * Reads the on-air JSON and builds a LectureApi from the first entry whose status is "playing". It
 * takes the start from "time" and the end from start plus "duration". Any of these cases returns
 * no title, with 60: no such entry, or an unreadable time. Data older than the end plus RETARD_MAX
 * returns no title, with 45.
 */
package fr.talraria.aceradios.coeur

object OnAirScoop {

    fun url(scoopId: Int): String = "https://api.radioscoop.com/player/getOnAir.php?stream=$scoopId"

    /** Marge de retard tolérée au-delà de la fin du morceau. */
    const val RETARD_MAX = 120L

    private val DUREE = Regex("""T(\d{2}):(\d{2}):(\d{2})""")

    /** Durée en secondes d'après la partie `Thh:mm:ss` du texte. Null si illisible/hors bornes. */
    fun duree(texte: String?): Int? {
        if (texte == null) return null
        val m = DUREE.find(texte) ?: return null
        val (h, mi, s) = m.destructured
        // For example, "T00:03:25" gives 0*3600 + 3*60 + 25 = 205. Zero, or a total above 3600
        // seconds, gives null.
        return (h.toInt() * 3600 + mi.toInt() * 60 + s.toInt())
            .takeIf { it in 1..3600 }
    }

    fun lire(texte: String, nomStation: String, maintenant: Long): LectureApi? {
        val result = analyser(texte)?.objet()?.get("result")?.liste() ?: return null
        val entree = result.mapNotNull { it.objet() }
            .firstOrNull { texte(it, "status") == "playing" }
            ?: return LectureApi(null, emptyList(), 60L)

        val debut = HistoriqueOfficiel.epoch(texte(entree, "time")) ?: return LectureApi(null, emptyList(), 60L)
        // When the duration is unreadable, fin stays null, so the staleness check below is
        // skipped.
        val fin = duree(texte(entree, "duration"))?.let { debut + it }

        // Données périmées : pas une lecture erronée
        if (fin != null && fin + RETARD_MAX < maintenant) return LectureApi(null, emptyList(), 45L)

        val titre = Nettoyage.titre(
            artiste = texte(entree, "artist"),
            titre = texte(entree, "title"),
            nomStation = nomStation,
            debut = debut,
            fin = fin,
            pochette = texte(entree, "artwork"),
        )
        // The end handed to Rythme.attente is two seconds past fin, or null when fin is unknown.
        return LectureApi(titre, emptyList(), Rythme.attente(fin?.let { it + 2 }, maintenant, 90L, 600L))
    }
}
