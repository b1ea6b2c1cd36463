package fr.talraria.aceradios.coeur

import java.net.URLDecoder

/** Extraction de l'identité d'une musique depuis un texte partagé. */
object PartageTitre {

    private val URL = Regex("""https?://\S+""")
    private val SHAZAM_FR =
        Regex("""(?:découvrir|trouvé|identifié)\s+(.+?)\s+(?:de|par)\s+(.+?)(?:\.?\s+https?://|\.?\s*$)""",
            RegexOption.IGNORE_CASE)

    private val SHAZAM_EN =
        Regex("""(?:discover|found|identified)\s+(.+?)\s+by\s+(.+?)(?:\.?\s+https?://|\.?\s*$)""",
            RegexOption.IGNORE_CASE)

    private val POINT_MEDIAN = Regex("")
    private val TIRET = Regex("")
    private val PAR_STRICT = Regex("", RegexOption.IGNORE_CASE)

    /** Fragments d'hôtes de liens courts, à résoudre pour connaître le titre. */
    private val COURTS = listOf("", "", "share.google",
        "search.app", "page.link", "spoti.fi/", "")

    private val PREFIXES = Regex(
        "^(?:écoute(?:z)?|ecoute(?:z)?|listen to|check out|découvre(?:z)?|regarde(?:z)?|j'écoute|now playing:?|en cours :?)\\s+",
        RegexOption.IGNORE_CASE)

    private val SUFFIXES = Regex(
        "\\s*(?:[-–—|·]\\s*)?(?:sur|on|via)?\\s*(?:youtube music|youtube|spotify|deezer|apple music|qobuz|shazam|google)\\s*[.!]?$",
        RegexOption.IGNORE_CASE)

    private fun propre(s: String) = Nettoyage.texte(s.trim())

    private fun source(t: String, urls: List<String>, video: String?) = when {
        urls.any { "shazam.com" in it } || Regex("\\bshazam\\b", RegexOption.IGNORE_CASE).containsMatchIn(t) -> "Shazam"
        urls.any { "google." in it || "" in it || "" in it ||
            "share.google" in it || "search.app" in it } -> "Google"
        urls.any { "spotify.com" in it || "spoti.fi" in it } -> "Spotify"
        urls.any { "deezer.com" in it || "deezer.page.link" in it } -> "Deezer"
        urls.any { "music.apple.com" in it } -> "Apple Music"
        video != null -> "YouTube Music"
        else -> "texte"
    }

    /** Confort : analyse une seule chaîne ; null si rien d'exploitable n'en sort. */
    fun analyser(texte: String?): ResultatPartage? = texte
        ?.takeIf { it.isNotBlank() }
        ?.let { analyser(RecuPartage(textes = listOf(it), types = listOf("text/plain"))) }
        ?.takeIf { it.reconnu || it.videoYouTube != null }

    /** Point d'entrée réel : reçoit le paquet tel que transmis. */
    fun analyser(r: RecuPartage, ctx: ContextePartage = ContextePartage()): ResultatPartage {
        // Les liens ne sont cherchés que dans les 2 000 premiers caractères du texte brut.
        val t = r.brut.take(2_000)
        val urls = URL.findAll(t).map { it.value.trimEnd() }.toList() +
            r.uris.filter { it.startsWith("http") }
        val videoMT = urls.firstNotNullOfOrNull { YouTubeMusic.analyserLien(it) }
        val src = source(t, urls, videoMT)
        val courtAResoudre = urls.firstOrNull { c ->
            COURTS.any { c.contains(it) } && !c.contains("music.youtube.com") }
        fun resultat(titre: Titre?, douteux: Boolean = false, seul: Boolean = false): ResultatPartage =
            ResultatPartage(
                // Un titre vide ne compte pas comme reconnu.
                titre?.takeIf { !it.titre.isBlank() },
                videoMT,
                src,
                r.brut,
                douteux,
                // Rien n'a été déduit : le titre se trouve peut-être dans l'image partagée.
                r.image && titre == null,
                courtAResoudre,
                seul,
            )
        val morceaux = listOfNotNull(r.sujet, r.titreExtra) + r.textes

        // 1. Accroche Shazam bilingue : « Titre de Artiste » / « Titre by Artiste ».
        for (m in morceaux) {
            val hit = SHAZAM_FR.find(m) ?: SHAZAM_EN.find(m) ?: continue
            val t1 = propre(hit.groupValues[1])
            if (t1.isNotEmpty()) return resultat(Titre(propre(hit.groupValues[2]), t1))
        }
        // 2. Lien de recherche Google : le texte recherché, décodé depuis l'URL.
        urls.firstOrNull { ("google." in it || "/search" in it) && Regex("").containsMatchIn(it) }?.let { lien ->
            val q = Regex("").find(lien)?.groupValues?.get(1)
                ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
                ?.let(::propre).orEmpty()
            if (q.isNotEmpty()) separer(q, ctx).let { return resultat(it.first, it.second) }
        }
        // 3. Lignes à séparateur (point médian, tiret, « par ») : la première trouvée,
        //    paquet après paquet.
        fun lignes(m: String) = m.replace(URL, " ").lines()
            .map(::nettoyerLigne).filter { it.isNotEmpty() && it.length <= 200 }
        val paquets = morceaux.map(::lignes).filter { it.isNotEmpty() }
        for (lignesBrutes in paquets) {
            lignesBrutes.firstOrNull { POINT_MEDIAN.matches(it) || TIRET.matches(it) || PAR_STRICT.matches(it) }
                ?.let { separer(it, ctx).let { (lit, douteux) -> return resultat(lit, douteux) } }
        }
        // 4. Deux premières lignes d'un paquet : titre puis artiste.
        for (lignesBrutes in paquets)
            if (lignesBrutes.size >= 2 && lignesBrutes[0].length <= 120 && lignesBrutes[1].length <= 120)
                // Ordre arbitrable : certaines stations listent l'artiste d'abord.
                ordonner(Titre(lignesBrutes[1], lignesBrutes[0]), ctx, true)
                    .let { (lit, douteux) -> return resultat(lit, douteux) }
        // 5. À défaut, la première ligne comme titre seul, sauf si c'est un lien.
        paquets.firstOrNull()?.firstOrNull()?.let { seule ->
            if ("://" !in seule) {
                return resultat(Titre("", seule), seul = true)
            }
        }
        return resultat(null)
    }

    private fun nettoyerLigne(l: String): String {
        var s = propre(l)
        // deux passes : un préfixe ou un suffixe peut en cacher un autre.
        repeat(2) { s = propre(SUFFIXES.replace(PREFIXES.replace(s, ""), "")) }
        return s
    }

    /** Forme simple, sans le signal de doute. */
    fun separer(s: String): Titre = separer(s, ContextePartage()).first

    /** Découpe un texte simple. Le booléen signale une ponctuation ambiguë, à faire
     *  arbitrer grâce aux musiques placées sur la fréquence. */
    fun separer(s: String, ctx: ContextePartage): Pair<Titre, Boolean> {
        val u = nettoyerLigne(s)
        POINT_MEDIAN.find(u)?.let {
            return ordonner(Titre(propre(it.groupValues[2]), propre(it.groupValues[1])), ctx, douteux = true)
        }
        TIRET.find(u)?.let {
            return ordonner(Titre(propre(it.groupValues[2]), propre(it.groupValues[1])), ctx, douteux = true)
        }
        PAR_STRICT.find(u)?.let {
            return Titre(propre(it.groupValues[2]), propre(it.groupValues[1])) to false
        }
        // Aucun séparateur : le texte entier devient le titre, sans artiste.
        return Titre("", propre(u)) to false
    }

    /** Oriente un couple d'ordre incertain :
     *  1. si le couple, dans un sens ou dans l'autre, est une musique déjà connue ici, on suit ce sens ;
     *  2. sinon, on cherche de quel côté figure un artiste déjà connu ;
     *  3. à défaut, on garde l'ordre écrit en le signalant douteux. */
    fun ordonner(t: Titre, ctx: ContextePartage, douteux: Boolean): Pair<Titre, Boolean> {
        if (!douteux) return t to false
        val inverse = Titre(t.titre, t.artiste)

        // 1. Le couple est une musique déjà placée ici, dans l'ordre écrit ou inversé.
        if ((listOfNotNull(ctx.enCours) + ctx.aimes).any { ordonnerMeme(it, t) }) {
            return t to false
        }
        if ((listOfNotNull(ctx.enCours) + ctx.aimes).any { ordonnerMeme(it, inverse) }) {
            return inverse to false
        }
        // 2. Un seul des deux côtés contient un artiste des musiques connues.
        val artistesRecents = (listOfNotNull(ctx.enCours) + ctx.aimes)
            .flatMap { Correspondance.artistes(it.artiste) }.filter { it.isNotEmpty() }.toSet()
        val ordreArtiste = artistesRecents.any { it in Correspondance.artistes(t.artiste) }
        val titreArtiste = artistesRecents.any { it in Correspondance.artistes(t.titre) }
        if (ordreArtiste && !titreArtiste) {
            return t to false
        }
        if (titreArtiste && !ordreArtiste) {
            return inverse to false
        }
        // 3. Ambiguïté irréductible : ordre écrit, marqué douteux.
        return t to true
    }

    private fun ordonnerMeme(ref: Titre, t: Titre) =
        Correspondance.correspond(ref.artiste, ref.titre, t.artiste, t.titre)

    /** Vrai si la station joue et que son lancement date de cinq minutes au plus. */
    fun associable(lanceeMs: Long?, maintenantMs: Long, stationEnLecture: Boolean): Boolean =
        stationEnLecture && lanceeMs != null && maintenantMs - lanceeMs in 0..300_000

    fun journal(r: RecuPartage, le: String): String =
        "[$le] types=${r.types.joinToString(",")} extras=${r.extras.joinToString(",")}\n${r.brut}"
}
