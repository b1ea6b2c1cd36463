/*
 * Maps genre strings to display labels. The trimmed genre is normalised with
 * ClasseurEpisodes.normaliser and looked up among the known labels. Otherwise it is shown trimmed,
 * with its first character upper-cased, and liste joins labels with " · ".
 */
package fr.talraria.aceradios.coeur.emissions

import java.util.Locale

/** Les genres tels qu'ils s'affichent : libellé connu, ou le genre brut avec une majuscule. */
object LibellesGenres {
    /** Identifiant normalisé de genre -> libellé affiché. */
    private val CONNUS = mapOf(
        "societe" to "Société",
        "info" to "Info",
        "journal" to "Journaux",
        "humour" to "Humour",
        "sport" to "Sport",
        "musique" to "Musique",
        "culture" to "Culture",
        "histoire" to "Histoire",
        "economie" to "Économie",
        "sciences" to "Sciences",
        "divertissement" to "Divertissement",
        "technologie" to "Technologie",
        "jeunesse" to "Jeunesse",
        "fiction" to "Fiction",
        "spiritualite" to "Spiritualité",
        "sante" to "Santé",
        "magazine" to "Magazine",
    )

    fun libelle(genre: String): String {
        val genre = genre.trim()
        // Only the lookup uses the normalised key, while the fallback below keeps the trimmed text
        // as given.
        val connu = CONNUS[ClasseurEpisodes.normaliser(genre)]
        if (connu != null) return connu
        // For example, an unknown "jazz" becomes "Jazz", and an empty or blank genre gives an
        // empty string.
        return genre.replaceFirstChar { it.toString().uppercase(Locale.ROOT) }
    }

    fun liste(genres: List<String>): String = genres.joinToString(" · ") { libelle(it) }
}
