/*
 * Picks cover-art candidates for a track from a MusicBrainz recording search and builds the Cover
 * Art Archive URL for one of them. candidatsMbid walks the recordings in response order and
 * collects release groups. Each release group keeps the id of the recording that first led to it.
 */
package fr.talraria.aceradios.coeur

/**
 * Jaquettes via MusicBrainz : les release-groups candidats d'une recherche d'enregistrements,
 * et l'image de chacun au Cover Art Archive.
 */
object MusicBrainz {

    /** Nombre de candidats essayés au plus pour un titre. */
    const val CANDIDATS_MAX = 5

    /**
     * (release-group, enregistrement) candidats tirés de la réponse [texte] d'une recherche :
     * enregistrements de score suffisant dont l'artiste concorde, la parution choisie par
     * [Parutions] d'abord, puis les autres ; sans doublon de release-group.
     */
    fun candidatsMbid(texte: String, artiste: String, titre: String): List<Pair<String, String?>> {
        val enregistrements = texte.analyser().objet()?.get("recordings").liste().orEmpty().mapNotNull { it.objet() }
        val cibles = Correspondance.artistes(artiste)
        val candidats = LinkedHashMap<String, String?>()
        for (e in enregistrements) {
            // A recording without a score counts as 0 and so falls below SCORE_MIN.
            if ((e.entier("score") ?: 0) < Morceaux.SCORE_MIN) continue
            val noms = e["artist-credit"].liste().orEmpty().joinToString(" ") { it.objet().texte("name").orEmpty() }
            val trouves = Correspondance.artistes(noms)
            // The artist filter applies only when both sides name someone. One name containing the
            // other is enough, so daft punk passes against daft punk orchestra.
            if (cibles.isNotEmpty() && trouves.isNotEmpty() &&
                cibles.none { c -> trouves.any { t -> t == c || t.contains(c) || c.contains(t) } }) continue
            // An id not shaped like a lowercase MBID becomes a null recording, and the candidate
            // is kept.
            val recording = e.texte("id")?.takeIf { MBID.matches(it) }
            // The chosen release may appear again among releases; the map keeps its first
            // position.
            val parutions = listOfNotNull(Parutions.choisir(e, artiste, titre)) +
                e["releases"].liste().orEmpty().mapNotNull { it.objet() }
            for (p in parutions) {
                val rg = p["release-group"].objet().texte("id")?.takeIf { MBID.matches(it) } ?: continue
                if (rg !in candidats) candidats[rg] = recording
                // Returns as soon as five release groups are gathered, even partway through a
                // recording.
                if (candidats.size >= CANDIDATS_MAX) return candidats.toList()
            }
        }
        return candidats.toList()
    }

    /** Image de face d'un release-group au Cover Art Archive. */
    fun urlImage(releaseGroup: String): String =
        "https://coverartarchive.org/release-group/$releaseGroup/front-500"

    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
}
