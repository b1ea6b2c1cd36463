package fr.talraria.aceradios.coeur.emissions

/**
 * Pubs lues dans les notes d'épisode (déclarations de plages, à la minute ou à la seconde).
 */
object NotesPub {
    /**
     * At most 12 ranges are kept, counted after duplicates are removed.
     */
    private const val MAX = 12

    // Horaire MM:SS ou HH:MM:SS.
    private const val HMS = """(\d{1,2}(?::\d{2}){1,2})"""

    /** « pub(s) : 18:00 - 20:00 » */
    private val PLAGE = Regex(
        "(?:^|[^a-z0-9])(?:pubs?|publicites?|sponsors?|parrainages?|ads?)" +
            "[^0-9\\n]{0,24}$HMS\\s*(?:-|–|—|a|jusqu'a|to)\\s*$HMS"
    )

    /** Balises HTML, remplacées par une espace avant l'analyse. */
    private val BALISES = Regex("<[^>]*>")

    fun plages(notes: String?, dureeMs: Long? = null): List<PlagePub> {
        // The cheap substring check runs first, so notes without a hint skip the tag stripping and
        // the regex.
        if (notes.isNullOrBlank() || !probable(notes)) return emptyList()
        // Tags become a space so that words on either side of markup stay apart.
        val desHtml = ClasseurEpisodes.normaliser(notes.replace(BALISES, " "))
        return PLAGE.findAll(desHtml).mapNotNull { m ->
            val debut = horloge(m.groupValues[1]) ?: return@mapNotNull null
            val fin = horloge(m.groupValues[2]) ?: return@mapNotNull null
            // Empty or reversed ranges (fin <= debut) are dropped.
            PlagePub(debut, fin, SourcePub.NOTES)
                .takeIf { fin > debut && ChapitresEpisode.raisonnable(it, dureeMs) }
        }
            .distinct()
            .take(MAX)
            .toList()
    }

    /** L'indice pas cher qui décide d'analyser cette note-ci ou pas. */
    fun probable(notes: String) = notes.contains("pub", true)
            || notes.contains("sponsor", true)
            || notes.contains("parrain", true)
            || notes.contains("ad ", true) || notes.contains("ads", true)

    internal fun horloge(t: String): Long? {
        // One non-numeric part rejects the whole time.
        val c = t.split(':').map { it.toIntOrNull() ?: return null }
        // Only minutes and seconds are capped at 59; the leading field is not.
        if (c.drop(1).any { it > 59 }) return null
        val s = when (c.size) {
            2 -> c[0] * 60L + c[1]
            3 -> c[0] * 3600L + c[1] * 60L + c[2]
            else -> return null
        }
        // Milliseconds: "12:30" gives 750000 and "1:02:03" gives 3723000.
        return s * 1000
    }
}
