package fr.talraria.aceradios.coeur.emissions

/**
 * Les sources d'une recherche : le catalogue d'abord, puis les annuaires ([annuaire]).
 */
enum class SourceRecherche(val code: String, val libelle: String, val annuaire: Boolean) {
    CATALOGUE("catalogue", "Catalogue", false),
    PODCAST_INDEX("podcastindex", "Podcast Index", true),
    APPLE("itunes", "Apple Podcasts", true),
    FYYD("fyyd", "fyyd", true),
    GPODDER("gpodder", "gpodder.net", true);

    companion object {
        /**
         * Returns null for a null or unmatched code, with no fallback entry, unlike SourcePub.de.
         */
        fun depuis(code: String?): SourceRecherche? = entries.firstOrNull { it.code == code }
    }
}
