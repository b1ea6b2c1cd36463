/*
 * Turns the RFM/Europe 2 titling JSON into a LectureApi holding the playing track, the history as
 * recent tracks and a polling wait; site and url build the endpoint from a station code.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Lecture/parsing pur de l'endpoint titrage RFM/Europe 2 (`cache/titrage/{idplayer}`).
 */
object TitrageLagardere {
    /**
     * Assumed track length in seconds, used to guess when the playing track ends.
     */
    private const val DUREE_ESTIMEE = 210L

    /** null si code n'est pas une station RFM/Europe 2 connue. */
    fun site(code: String): String? = when (code) {
        "rfm" -> "www.rfm.fr"
        "europe2" -> "www.europe2.fr"
        else -> null
    }

    fun url(site: String, idplayer: String): String = "https://$site/cache/titrage/$idplayer"

    fun lire(texte: String, nomStation: String, maintenant: Long): LectureApi? {
        val racine = analyser(texte)?.objet() ?: return null
        val nowplaying = liste(racine["nowplaying"])
        val premier = nowplaying?.firstOrNull()?.objet()
        // With no nowplaying entry, the root object counts only when display_type is "song";
        // otherwise nothing is playing.
        val jou = if (premier != null) lireTitre(nomStation, premier)
            else if (texte(racine, "display_type") == "song") lireTitre(nomStation, racine) else null
        val recents = (liste(racine["history"]) ?: emptyList())
            .mapNotNull { lireTitre(nomStation, it.objet()) }
        // For example, a start of 1000 gives an expected end of 1210; with no track, null is
        // passed.
        val attente = Rythme.attente(jou?.debut?.plus(DUREE_ESTIMEE), maintenant)
        return LectureApi(jou, recents, attente)
    }

    private fun lireTitre(nomStation: String, obj: JsonObject?): Titre? = Nettoyage.titre(
        artiste = texte(obj, "artist"),
        titre = texte(obj, "title"),
        nomStation = nomStation,
        debut = entier(obj, "timestamp"),
        pochette = texte(obj, "imageUrl") ?: texte(obj, "image")
    )
}
