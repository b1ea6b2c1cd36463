package fr.talraria.aceradios.coeur

/**
 * Construit le texte de recherche d'un morceau (interprète et titre) à partir du titre diffusé
 * par la radio, débarrassé des mentions parasites (versions, invités, remasters…).
 */
object RequeteMorceau {

    private val I = RegexOption.IGNORE_CASE
    private val PARENTHESES = Regex("[(\\[{][^)\\]}]*[)\\]}]")
    private val FEAT = Regex("\\s+(feat\\.?|ft\\.?|featuring|avec|with)\\s+.*$", I)
    private val PARASITE = Regex(
        "\\b(radio edit|single edit|edit|remaster(ed)?|\\d{4} remaster(ed)?|remasterisee?|single version|album version|version album|original mix|extended mix|mono|stereo|bonus track|explicit|clean|feat\\.?|ft\\.?|featuring)\\b",
        I,
    )
    private val VERSION_FIN = Regex(
        "\\s+[-\u2013\u2014]\\s+(radio edit|single edit|edit|remaster(ed)?( \\d{4})?|\\d{4} remaster(ed)?( version)?|single version|album version|original mix|mono|stereo|bonus track)\\s*$",
        I,
    )
    private val INVITE = Regex("^\\s*(with|avec)\\s", I)
    /**
     * Artists are separated by a comma, &, /, ; or +, or by a standalone x or vs in any case, so
     * "A x B" becomes "A B".
     */
    private val SEP_ARTISTES = Regex("\\s*(?:,|&|/|;|\\+)\\s*|\\s+(?:x|vs\\.?)\\s+", I)
    private val ENCADRE = Regex("\\s*[(\\[{]([^)\\]}]*)[)\\]}]")
    private val FEAT_FIN = Regex("\\s(feat\\.?|ft\\.?|featuring)\\s.*$", I)
    private val SEMBLE_TITRE = Regex("[(\\[]|\\b(radio edit|remaster(ed)?|version)\\b", I)
    private val ESPACES = Regex("\\s+")

    private fun espaces(s: String): String = s.split(ESPACES).filter { it.isNotEmpty() }.joinToString(" ")

    /** Découpe (artiste, titre). Sans artiste, un titre « Artiste - Titre » est coupé en deux ;
     * si l'artiste ressemble à un titre et pas le titre, les deux sont inversés. */
    fun interpreteEtTitre(artiste: String, titre: String): Pair<String, String> {
        var a = artiste.trim()
        var t = titre.trim()
        // The split is at the first " - ", so "A - B - C" gives artist "A" and title "B - C".
        if (a.isEmpty() && t.contains(" - ")) {
            a = t.substringBefore(" - ").trim()
            t = t.substringAfter(" - ").trim()
        } else if (a.isNotEmpty() && a.contains(SEMBLE_TITRE) && !t.contains(SEMBLE_TITRE)) {
            val tmp = t; t = a; a = tmp
        }
        return Pair(a, t)
    }

    /** Interprète nettoyé : sans parenthèses ni invités, artistes joints par des espaces. */
    fun interprete(artiste: String): String =
        Nettoyage.texte(artiste)
            .replace(PARENTHESES, " ")
            .replace(FEAT, "")
            .split(SEP_ARTISTES)
            .filter { it.isNotBlank() }
            .joinToString(" ") { espaces(it) }

    /** Titre nettoyé : encadrés parasites ou d'invités retirés, mentions de version et invités en fin ôtés. */
    fun titre(titre: String): String {
        var tt = Nettoyage.texte(titre)
        // A bracket is kept unless it holds a version mention or starts with "with" or "avec", so
        // "(Live)" stays.
        tt = tt.replace(ENCADRE) { m ->
            val contenu = m.groupValues[1]
            if (contenu.contains(PARASITE) || contenu.contains(INVITE)) " " else m.value
        }
        // Two passes strip two stacked suffixes: "Song - Mono - Remastered 2011" loses " -
        // Remastered 2011", then " - Mono".
        repeat(2) { tt = tt.replace(VERSION_FIN, "") }
        tt = tt.replace(FEAT_FIN, "")
        return espaces(tt)
    }

    /** true quand aucun interprète utilisable ne ressort de l'artiste (ou du titre « Artiste - Titre »). */
    fun interpreteInconnu(artiste: String, titre: String = ""): Boolean =
        interprete(interpreteEtTitre(artiste, titre).first).isEmpty()

    /**
     * Texte de recherche final : interprète puis titre nettoyés.
     * - `connus` : titres déjà connus ; s'il y en a et que l'artiste est fourni, le titre est
     *   d'abord ordonné par [PartageTitre.ordonner].
     * - Si le titre nettoyé est vide, le titre d'origine est gardé.
     */
    fun texte(artiste: String, titre: String, connus: List<Titre> = emptyList()): String {
        // Known titles reorder the pair only when the artist is non-blank.
        val fourni = connus.takeIf { it.isNotEmpty() && artiste.isNotBlank() }
            ?.let { PartageTitre.ordonner(Titre(artiste, titre), ContextePartage(aimes = it), true).first }
            ?: Titre(artiste, titre)
        val (a, t0) = interpreteEtTitre(fourni.artiste, fourni.titre)
        // If cleaning empties the title, as with "(Radio Edit)", the uncleaned title is used.
        val t = titre(t0).ifEmpty { t0 }
        return listOf(interprete(a), t).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
