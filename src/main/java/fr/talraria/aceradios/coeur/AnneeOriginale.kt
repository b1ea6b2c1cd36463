/*
 * Lists the plausible release years of the recordings in a MusicBrainz search response that match
 * the given artist and title.
 */
package fr.talraria.aceradios.coeur

/**
 * Années de sortie des enregistrements équivalents d'un morceau (même artiste, même titre selon
 * [Correspondance]) dans une réponse de recherche MusicBrainz : une réédition garde ainsi l'année
 * de l'original ([Annee.premiereSure]).
 */
object AnneeOriginale {
    fun equivalents(corps: String, artiste: String, titre: String): List<Int> =
        liste(objet(analyser(corps))?.get("recordings")).orEmpty().mapNotNull { objet(it) }
            .filter { e ->
                val credits = liste(e["artist-credit"]).orEmpty().joinToString(" & ") { texte(objet(it), "name").orEmpty() }
                // Names are joined with & so that Correspondance splits them back into artists;
                // the year comes from the first four characters, so 1984-05-01 gives 1984.
                Correspondance.correspond(artiste, titre, credits, texte(e, "title").orEmpty())
            }
            .mapNotNull { Annee.valide(texte(it, "first-release-date")?.take(4)?.toLongOrNull()) }
}
