package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Métadonnées des webradios Nostalgie / Rire et Chansons, décodées depuis le
 * `onair.json` du site.
 */
object OnairNrj {

    /** Id de morceau sentinelle : aucun titre n'est fabriqué pour lui. */
    const val GENERIQUE = 99999999999999L

    /** ID de station métadonnée → (site, radioId). */
    fun cible(stationId: String): Pair<String, String>? {
        val m = Regex("""^nrjg-([a-z0-9]+)-([0-9A-Za-z_-]+)$""").find(stationId)
            ?: return null
        val site = when (m.groupValues[1]) {
            "nostalgie" -> "www.nostalgie.fr"
            "rire" -> "www.rireetchansons.fr"
            else -> return null
        }
        return site to m.groupValues[2]
    }

    fun url(site: String) = "https://$site/onair.json"

    fun lire(texte: String, idRadio: String, nomStation: String, maintenant: Long): LectureApi? {
        // Null only when the text is not a JSON list; a list missing this radio retries after 120
        // s.
        val entrees = analyser(texte)?.liste()?.map { it?.objet() } ?: return null
        val station = entrees.firstOrNull { texte(it, "id") == idRadio }
            ?: return LectureApi(null, emptyList(), 120L)

        val playlist = station["playlist"]?.liste().orEmpty().mapNotNull { it?.objet() }
        val courant = enCours(playlist, maintenant)
        val song = courant?.get("song")?.objet()
        val fin = reel(courant, "end_timestamp")?.toLong()

        // The sentinel id or no current entry yields no title, but the wait still uses the entry's
        // end.
        val titre = if (song == null || entier(song, "id") == GENERIQUE) null
        else Nettoyage.titre(
            artiste = texte(song, "artist"),
            titre = texte(song, "title"),
            nomStation = nomStation,
            fin = fin,
            pochette = texte(song, "img_url"),
        )
        return LectureApi(titre, emptyList(), Rythme.attente(fin, maintenant, 120L))
    }

    /**
     * Diffusion courante : celle qui se termine après « maintenant » (ou sans fin), sinon
     * la dernière si elle s'est achevée il y a au plus 30 s.
     */
    private fun enCours(playlist: List<JsonObject>, maintenant: Long): JsonObject? {
        fun fin(p: JsonObject) = reel(p, "end_timestamp")?.toLong()
        // First entry in list order wins. With maintenant 1000 and ends 900, 980, the last is kept
        // (980 ≥ 970); at 1031 nothing is.
        return playlist.firstOrNull { fin(it) == null || fin(it)!! > maintenant }
            ?: playlist.lastOrNull()?.takeIf { it.let(::fin)?.let { f -> f >= maintenant - 30 } ?: false }
    }
}
