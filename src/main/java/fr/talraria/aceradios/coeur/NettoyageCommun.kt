/*
 * Normalises an artist and title pair and decides whether it is a real track or station filler.
 * nettoyer collapses whitespace, splits HotMix fields on "||" when the station id starts with
 * "ind-hotmix-", then uses commun to strip trailing URLs and clip mentions before rejecting
 * sweepers and text without letters or digits. Only when a station id is given does it go on to
 * technique (with the display name), then residus, then the TitrePropre cleaners. technique first
 * tries filler keywords, then compares squashed (tasse) artist and title against station keys that
 * marques derives from the name; Nettoyage.titre calls it directly too.
 */
package fr.talraria.aceradios.coeur

/**
 * Nettoyage commun des paires artiste / titre, avec le traitement propre aux flux
 * HotMix (« ind-hotmix- »). Écarte aussi les habillages techniques (jingles,
 * indicatifs, annonces de la station).
 */
internal object NettoyageCommun {
    /** Version des règles de nettoyage. */
    const val VERSION = 4

    /**
     * These lookarounds accept a word only when no letter or digit touches it, which also holds
     * for accented letters.
     */
    private const val DEBUT = "(?<![\\p{L}\\p{N}])"
    private const val FIN = "(?![\\p{L}\\p{N}])"

    private val ESPACES = Regex("[ \\t\\r\\n]+")
    private val MIX = Regex("^\\d+\\s+heures?\\s+de\\s+mix$", RegexOption.IGNORE_CASE)
    private val ADRESSE_SEULE = Regex("""^(https?://\S+|www\.\S+)$""", RegexOption.IGNORE_CASE)
    private val ADRESSE_FIN = Regex("""\s+(https?://\S+|www\.\S+)$""", RegexOption.IGNORE_CASE)

    // Mentions de clip ou de version officielle ajoutées au titre.
    private val CLIP = Regex(
        """\s*[(\[]\s*(official music video|official lyric video|official video|""" +
            """official audio|lyric video|lyrics|lyric|clip officiel|audio officiel|""" +
            """vidéo officielle)\s*[)\]]""", RegexOption.IGNORE_CASE
    )

    private val LETTRE_OU_CHIFFRE = Regex("[\\p{L}\\p{N}]")
    private val SWEEPER = Regex("^sweeper\\b", RegexOption.IGNORE_CASE)
    /**
     * Strips any run of trailing commas, semicolons or slashes and their whitespace, so "Titre ,/"
     * becomes "Titre".
     */
    private val FIN_RESIDU = Regex("(?:[ \\t\\r\\n]*[,;/])+$")
    private val FIN_TIRET = Regex("""(?<=[\p{L}\p{N}])-$""")
    private val SOULIGNE_TIRET = Regex("_+-|-_+")
    /**
     * NET matches a value that starts with a filler keyword, such as "jingles du matin"; NET_SAUF
     * only spares values that are exactly a song such as "jingle bells".
     */
    private val NET = Regex("^(?:racro|raccords?|comblages?|swe[ae]pers?|promos?|jingles?|vous [eé]coutez|you're listening|adinject|[0-9]+_web)$FIN")
    private val NET_SAUF = Regex("^jingle (?:bells?|jangle|jingle|all the way)$FIN")
    // Débuts de titre typiques d'un habillage de station.
    private val AMBIGU = Regex("^(?:liners?|habillages?|virgules?|idents?|id|intro|outro|flash|m[eé]t[eé]o|infos?|journal|stations?|pubs?|publicit[eé]s?|spots?|annonces?|teasers?|bande[ -]annonce|[eé]missions?|chroniques?|top horaire|bumpers?|transitions?)$FIN")
    private val RADIO = Regex("${DEBUT}radio$FIN")
    private val HABILLAGE_MOT = Regex("${DEBUT}(?:intro|outro|jingle|liner|id|ident|habillage|promo|sweeper|virgule)$FIN")
    private val SUR = Regex("""${DEBUT}sur (.+)$""")

    /**
     * Entries are compared with tasse output, so they carry no spaces or capitals: "Unknown
     * Artist" becomes "unknownartist".
     */
    private val TEXTES_VIDES = setOf(
        "djonline", "autodj", "autodjemptyplaylist", "emptyplaylist", "commercialbreak",
        "variousartists", "variousartist", "unknown", "unknownartist", "untitled",
        "sanstitre", "notitle", "inconnu", "artisteinconnu", "titreinconnu",
        "nowplaying", "advert", "advertisement"
    )

    private val GENERIQUES = setOf(
        "radio", "webradio", "musique", "music", "classic", "classique",
        "dance", "hits", "club", "france"
    )

    private fun espaces(s: String): String = s.replace(ESPACES, " ").trim()

    /**
     * Clip mentions are replaced by a space and whitespace is collapsed again, and a value that is
     * only a URL becomes empty.
     */
    private fun commun(s: String): String =
        espaces(s)
            .replace(ADRESSE_FIN, "")
            .replace(CLIP, " ")
            .let(::espaces)
            .let { if (it.matches(ADRESSE_SEULE)) "" else it }

    /** Nettoie une paire artiste / titre, ou renvoie null si elle n'est pas un morceau. */
    fun nettoyer(artiste: String, titre: String, station: String, nom: String = ""): Pair<String, String>? {
        var artiste = espaces(artiste)
        var titre = espaces(titre)

        // In a title such as "Morceau || x || S", a non-empty third field other than "S" rejects
        // the pair; otherwise only the first field is kept.
        if (station.startsWith("ind-hotmix-")) {
            if (titre.contains("||")) {
                val morceaux = titre.split("||").map(::espaces)
                if (morceaux.getOrNull(2)?.isNotEmpty() == true && morceaux[2] != "S") return null
                titre = morceaux[0]
            }

            if (artiste.contains("||")) {
                artiste = espaces(artiste.substringBefore("||"))
            }

            if (MIX.matches(titre)) return null
        }

        val a = commun(artiste)
        var t = commun(titre)
        // SWEEPER is anchored at the start, so only values beginning with "sweeper" are rejected.
        if (!LETTRE_OU_CHIFFRE.containsMatchIn(t) || SWEEPER.containsMatchIn(t) || SWEEPER.containsMatchIn(a)) return null

        var propreArtiste = Nettoyage.sansTopic(a)
        // An artist with no letter or digit is emptied rather than rejecting the whole pair.
        if (!LETTRE_OU_CHIFFRE.containsMatchIn(propreArtiste)) propreArtiste = ""

        // With an empty station id, the pair leaves with only the commun and sansTopic cleaning.
        if (station.isNotEmpty() && technique(propreArtiste, t, nom)) return null

        if (station.isNotEmpty()) {
            propreArtiste = residus(propreArtiste)
            t = residus(t, dedoubler = true)
        }

        if (station.isNotEmpty()) {
            propreArtiste = TitrePropre.artiste(propreArtiste)
            t = TitrePropre.titre(t)
        }

        return propreArtiste to t
    }

    internal fun residus(texte: String, dedoubler: Boolean = false): String {
        var nettoye = espaces(texte).replace(FIN_RESIDU, "")
        // A hyphen is kept when the text starts with one, and FIN_RESIDU runs again because
        // dropping the hyphen can expose a comma.
        if (!nettoye.startsWith("-")) nettoye = nettoye.replace(FIN_TIRET, "").replace(FIN_RESIDU, "")

        // Nom de fichier : les soulignés séparent les mots, un tiret l'artiste du titre.
        if (" " !in nettoye && "_" in nettoye) {
            // "artiste_-_titre" becomes "artiste - titre"; with dedoubler, "Hello_-_hello"
            // squashes both halves to "hello" and keeps "Hello".
            nettoye = espaces(nettoye.replace(SOULIGNE_TIRET, " - ").replace('_', ' '))
            val groupes = nettoye.split(" - ")
            if (dedoubler && groupes.size == 2 && tasse(groupes[0]) == tasse(groupes[1])) {
                nettoye = groupes[0]
            }
        }

        nettoye = espaces(nettoye)
        // If cleaning left no letter or digit, the collapsed input is returned instead.
        return if (LETTRE_OU_CHIFFRE.containsMatchIn(nettoye)) nettoye else espaces(texte)
    }

    /**
     * Lowercases and drops everything but letters and digits: "Fun Radio!" becomes "funradio".
     */
    internal fun tasse(s: String): String = s.lowercase().replace(NON_ALNUM, "")

    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

    /**
     * For "Fun Radio Belgique" this gives "funradiobelgique", "funradio", and an empty brand
     * because "fun" is shorter than six letters.
     */
    private fun marques(nom: String): Triple<String, String, String> {
        val mots = nom.lowercase().split(NON_ALNUM).filter { it.isNotEmpty() }
        val tasse = mots.joinToString("")
        val multi = if (mots.size >= 2) mots[0] + mots[1] else ""
        val marque = mots.firstOrNull()?.takeIf { it.length >= 6 && it !in GENERIQUES }.orEmpty()
        return Triple(if (tasse.length >= 4) tasse else "", if (multi.length >= 5) multi else "", marque)
    }

    private fun net(b: String): Boolean = NET.containsMatchIn(b) && !NET_SAUF.containsMatchIn(b)

    /**
     * Titre en forme d'identifiant : sans espace, avec un souligné, ou avec au moins
     * deux tirets et un chiffre.
     */
    private fun code(t: String): Boolean {
        if (t.contains(' ')) return false
        if (t.contains('_')) return true
        // "AB-12-C" has two hyphens and a digit, so it counts as a code.
        if (t.count { it == '-' } < 2) return false
        return t.any { it in '0'..'9' }
    }

    /** Indique si la paire est un habillage technique de la station plutôt qu'un morceau. */
    fun technique(artiste: String, titre: String, nom: String = ""): Boolean {
        val a = espaces(artiste)
        val t = espaces(titre)
        val basArtiste = a.lowercase()
        val basTitre = t.lowercase()
        if (net(basTitre) || net(basArtiste)) return true

        val (complet, paire, marque) = marques(nom)
        val tasseTitre = tasse(t)
        val tasseArtiste = tasse(a)
        // An artist that is exactly the station name marks filler.
        if (tasseArtiste.isNotEmpty() && tasseArtiste == complet) return true

        // When the artist is a distinct, non-placeholder name, only the station-specific tests
        // below apply, and the title patterns further down are never tried.
        if (tasseArtiste.isNotEmpty() && tasseArtiste != tasseTitre && tasseArtiste != complet &&
            tasseArtiste != paire && tasseArtiste !in TEXTES_VIDES
        ) {
            // Only a key containing "radio" is searched for inside the title here.
            if (listOf(complet, paire).any { it.isNotEmpty() && it.contains("radio") && tasseTitre.contains(it) }) {
                return true
            }
            // « … sur <station> » dans l'artiste ou le titre.
            for (texte in listOf(basArtiste, basTitre)) {
                val suite = SUR.find(texte) ?: continue
                val lieu = tasse(suite.groupValues[1])
                // "… sur Fun Radio Belgique" squashes to a place starting with "funradio", which
                // matches the paire key.
                if (listOf(complet, paire).any { it.isNotEmpty() && lieu.startsWith(it) }) return true
            }
            return RADIO.containsMatchIn(basTitre) && HABILLAGE_MOT.containsMatchIn(basTitre)
        }

        // From here on the artist is empty, a placeholder, equal to the title or equal to a
        // station key, so the title is judged on its own.
        if (tasseTitre.isEmpty()) return false
        if (AMBIGU.containsMatchIn(basTitre) || tasseTitre in TEXTES_VIDES || code(t)) return true
        // With the name "Fun Radio", a title "Fun Radio Hits" contains "funradio" and is treated
        // as filler.
        return listOf(complet, paire, marque).any { it.isNotEmpty() && tasseTitre.contains(it) }
    }
}
