package fr.talraria.aceradios.coeur

import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Les chemins de l'API du Mur et la lecture de ses réponses. */
object MurSite {
    /**
     * Lowercase hex only: an uppercase MBID is rejected.
     */
    private val MBID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    /**
     * 1 to 64 letters, digits, '_' or '-'.
     */
    private val ID_STATION = Regex("^[A-Za-z0-9_-]{1,64}$")
    // Le nettoyage d'`initiales()` : tout ce qui n'est ni lettre, ni chiffre, ni espace, en une suite.
    // Unicode : un nom grec ou cyrillique garde ses lettres.
    private val NON_MOT = Regex("[^\\p{L}\\p{N} ]+")

    // Borne haute du numéro de page, demandé comme lu.
    const val PAGE_MAX = 999

    // Le nombre de cases par page, de repli quand la réponse ne le donne pas.
    const val PAR_PAGE = 60

    // Le nombre maximal de titres envoyés dans une demande de titres connus.
    const val TITRES_CONNUS_MAX = 40

    /**
     * Le chemin d'une page du Mur. Un groupe ou une station nuls ou vides sont omis ; la page est
     * bornée à `0..PAGE_MAX`.
     */
    fun cheminMur(
        periode: PeriodeMur = PeriodeMur.SEPT_JOURS,
        groupe: String? = null,
        station: String? = null,
        page: Int = 0,
    ): String = buildString {
        append("/api/v1/mur.php?periode=").append(periode.code)
        if (!groupe.isNullOrEmpty()) append("&groupe=").append(EncodageUrl.formulaire(groupe))
        if (!station.isNullOrEmpty()) append("&station=").append(EncodageUrl.formulaire(station))
        // An out-of-range page is clamped, not refused: −3 asks for page 0.
        append("&page=").append(page.coerceIn(0, PAGE_MAX))
    }

    /** Le chemin de la fiche de diffusions d'un titre ; artiste et titre tronqués à 200 caractères. */
    fun cheminDiffusions(artiste: String, titre: String): String =
        "/api/v1/diffusions.php?artiste=" + EncodageUrl.formulaire(artiste.take(200)) +
            "&titre=" + EncodageUrl.formulaire(titre.take(200))

    /** Le chemin de la demande de titres connus : au plus [TITRES_CONNUS_MAX] titres, un par ligne. */
    fun cheminTitresConnus(titres: List<String>): String =
        "/api/v1/titres-connus.php?" + EncodageUrl.formulaire("titres") + "=" +
            EncodageUrl.formulaire(titres.take(TITRES_CONNUS_MAX).joinToString("\n"))

    // ─── la page : `mur.php` ────────────────────────────────────────────────────────────────────────

    /** La page que le site raconte, ou nul si la réponse n'a pas de liste de titres. */
    fun lireMur(texte: String): PageMur? {
        // Null only for a non-object or a missing "titres" array. Unreadable cases are dropped one
        // by one by lireCase.
        val o = objet(analyser(texte)) ?: return null
        val titres = liste(o["titres"]) ?: return null
        return PageMur(
            periode = chaine(o, "periode") ?: PeriodeMur.SEPT_JOURS.code,
            depuis = chaine(o, "depuis"),
            total = entier(o, "total")?.toInt()?.coerceAtLeast(0) ?: 0,
            page = entier(o, "page")?.toInt()?.coerceIn(0, PAGE_MAX) ?: 0,
            parPage = entier(o, "par_page")?.toInt()?.coerceAtLeast(1) ?: PAR_PAGE,
            suite = booleen(o, "suite"),
            titres = titres.mapNotNull { lireCase(objet(it)) },
            stations = lireStations(objet(o["stations"])),
        )
    }

    // ─── la fiche : `diffusions.php` ────────────────────────────────────────────────────────────────

    /** La fiche d'un titre, ou nul s'il manque le bloc `diffusions` ou le titre. */
    fun lireDiffusions(texte: String): FicheDiffusions? {
        val o = objet(analyser(texte)) ?: return null
        // A missing "diffusions" block rejects the whole sheet, even with a title present.
        val diffusions = objet(o["diffusions"]) ?: return null
        val mb = objet(o["musicbrainz"])
        return FicheDiffusions(
            cle = chaine(o, "cle") ?: "",
            cleAime = chaine(o, "cle_aime") ?: "",
            artiste = chaine(o, "artiste") ?: "",
            titre = chaine(o, "titre") ?: return null,
            youtube = urlHttpsSure(chaine(o, "youtube")),
            requeteMusicbrainz = chaine(o, "requete_musicbrainz")?.takeIf { it.isNotBlank() },
            // Les identifiants ne sont gardés que s'ils ont la forme d'un MBID, l'année que
            // entre 1900 et 2100.
            musicbrainz = mb?.let {
                ConnuMusicBrainz(
                    mbidRecording = chaine(it, "mbid_recording")?.takeIf(MBID::matches),
                    mbidReleaseGroup = chaine(it, "mbid_release_group")?.takeIf(MBID::matches),
                    annee = entier(it, "annee")?.toInt()?.takeIf { an -> an in 1900..2100 },
                )
            },
            pochette = urlHttpsSure(chaine(o, "pochette")),
            diffusions = lireBlocDiffusions(diffusions),
            memeArtiste = liste(o["meme_artiste"])?.mapNotNull { lireCase(objet(it)) }.orEmpty(),
            stations = lireStations(objet(o["stations"])),
        )
    }

    /** Le bloc `diffusions` d'une fiche, borné puis rendu cohérent par [SourcesDiffusion]. */
    fun lireBlocDiffusions(d: JsonObject): Diffusions {
        val frise = objet(d["frise"])
        return SourcesDiffusion.coherentes(
            Diffusions(
                nombre = entier(d, "nombre")?.toInt()?.coerceAtLeast(0) ?: 0,
                premiere = chaine(d, "premiere"),
                derniere = chaine(d, "derniere"),
                frise = FriseDiffusions(
                    depuis = frise?.let { chaine(it, "depuis") },
                    // Trente et un jours au plus : un bloc gonflé n'y pèse pas.
                    jours = liste(frise?.get("jours")).orEmpty()
                        .map { (it as? JsonPrimitive)?.content?.toIntOrNull()?.coerceAtLeast(0) ?: 0 }
                        .take(31),
                ),
                stations = liste(d["stations"]).orEmpty().mapNotNull { objet(it) }.map {
                    // A malformed station id becomes "" instead of dropping the line, so its count
                    // still shows. The name then falls back to "" too.
                    val station = chaine(it, "station")?.takeIf(ID_STATION::matches) ?: ""
                    StationDiffusions(
                        station = station,
                        nombre = entier(it, "nombre")?.toInt()?.coerceAtLeast(0) ?: 0,
                        derniere = chaine(it, "derniere"),
                        nom = chaine(it, "nom") ?: station,
                        groupe = chaine(it, "groupe") ?: "",
                        logo = logo(chaine(it, "logo")),
                    )
                },
                recentes = liste(d["recentes"]).orEmpty().mapNotNull { objet(it) }.mapNotNull { r ->
                    val station = chaine(r, "station")?.takeIf(ID_STATION::matches) ?: ""
                    // A pass without a start is dropped. The cap of 50 applies after this filter.
                    val debut = chaine(r, "debut") ?: return@mapNotNull null
                    PassageDiffusion(
                        station = station,
                        debut = debut,
                        // Une méthode qu'on ne connaît pas s'affiche sans adjectif, pas inventée.
                        methode = chaine(r, "methode")?.takeIf { it == "reconnaissance" },
                    )
                }.take(50),
            )
        )
    }

    // ─── la reprise : `titres-connus.php` ───────────────────────────────────────────────────────────

    /** Les titres connus du site et les stations qu'ils citent, ou nul si la réponse n'est pas un objet. */
    fun lireTitresConnus(texte: String): TitresConnus? {
        val o = objet(analyser(texte)) ?: return null
        return TitresConnus(
            titres = lireCasesConnues(liste(o["titres"])),
            stations = lireStations(objet(o["stations"])),
        )
    }

    // ─── les briques ────────────────────────────────────────────────────────────────────────────────

    /** Les cases du tableau qui portent une `demande`. */
    internal fun lireCasesConnues(l: JsonArray?): List<CaseMur> =
        l.orEmpty().mapNotNull { objet(it) }.filter { chaine(it, "demande") != null }.mapNotNull(::lireCase)

    /** Toutes les cases lisibles du tableau. */
    internal fun lireCasesDuSite(l: JsonArray?): List<CaseMur> =
        l.orEmpty().mapNotNull { objet(it) }.mapNotNull(::lireCase)

    /** Une case de l'API ; rien si le titre manque, qui est tout ce qui l'identifie un peu. */
    fun lireCase(o: JsonObject?): CaseMur? {
        if (o == null) return null
        return CaseMur(
            cle = chaine(o, "cle") ?: "",
            cleAime = chaine(o, "cle_aime") ?: "",
            artiste = chaine(o, "artiste") ?: "",
            titre = chaine(o, "titre")?.takeIf { it.isNotBlank() } ?: return null,
            station = chaine(o, "station")?.takeIf(ID_STATION::matches) ?: "",
            fois = entier(o, "fois")?.toInt()?.coerceAtLeast(0) ?: 0,
            dernier = chaine(o, "dernier") ?: "",
            pochette = urlHttpsSure(chaine(o, "pochette")),
            youtube = urlHttpsSure(chaine(o, "youtube")),
            annee = entier(o, "annee")?.toInt()?.takeIf { it in 1900..2100 },
            // Un MBID mal formé est écarté.
            mbidRecording = chaine(o, "mbid_recording")?.takeIf(MBID::matches),
            demande = chaine(o, "demande"),
        )
    }

    fun lireStations(o: JsonObject?): Map<String, StationMur> =
        o.orEmpty().mapNotNull { (id, v) ->
            if (!ID_STATION.matches(id)) return@mapNotNull null
            val s = objet(v) ?: return@mapNotNull null
            // Seules les stations à l'identifiant bien formé sont gardées ; le logo ne l'est
            // qu'en adresse https sûre.
            id to StationMur(
                nom = chaine(s, "nom") ?: id,
                groupe = chaine(s, "groupe") ?: "",
                logo = logo(chaine(s, "logo")),
            )
        }.toMap()

    /**
     * Never null: "" when the address is missing or not a safe https one.
     */
    private fun logo(u: String?): String = urlHttpsSure(u) ?: ""

    // ─── ce qu'aucun réseau n'a son mot à dire ──────────────────────────────────────────────────────

    /**
     * La teinte de fond d'une case : somme × 31 modulo 2³² sur les points de code, rendue en teinte
     * sur 360. Déterministe.
     */
    fun teinte(texte: String): Int {
        // The hash is a sum times 31 over code points, e.g. "ab": 97, then 97×31+98 = 3105, and
        // 3105 % 360 = 225. An empty text gives 0.
        var h = 0L
        var i = 0
        while (i < texte.length) {
            val c = texte.codePointAt(i)
            // The mask keeps h below 2³², so h×31 plus a code point always fits in a Long and h
            // never goes negative. The result is therefore always in 0..359.
            h = (h * 31 + c) and 0xFFFFFFFFL
            // This steps over both halves of a surrogate pair, so a character outside the BMP
            // counts once, as one code point.
            i += Character.charCount(c)
        }
        return (h % 360).toInt()
    }

    /**
     * Une teinte HSL rendue en rouge-vert-bleu sur l'axe alpha, prête à peindre.
     *
     * Saturation 0,45 et luminosité 0,38 par défaut.
     */
    fun couleurArgb(teinte: Int, saturation: Double = 0.45, luminosite: Double = 0.38): Int {
        // Standard HSL to RGB. With the defaults: c = (1−|0.76−1|)×0.45 = 0.342, m = 0.38−0.171 =
        // 0.209. Hue 0 then gives 0xFF8D3535.
        val c = (1 - abs(2 * luminosite - 1)) * saturation
        // mod, unlike %, maps a negative hue into 0..359, so the sector below is always 0..5.
        val x = c * (1 - abs((teinte.mod(360) / 60.0) % 2 - 1))
        val m = luminosite - c / 2
        val (r, g, b) = when (teinte.mod(360) / 60) {
            0 -> Triple(c, x, 0.0)
            1 -> Triple(x, c, 0.0)
            2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c)
            4 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        // The clamp catches rounding, or a saturation or luminosity outside 0..1, pushing a
        // channel past 0..255.
        fun canal(v: Double) = Math.round((v + m) * 255).toInt().coerceIn(0, 255)
        // Alpha is always 0xFF: the colour is opaque.
        return (0xFF shl 24) or (canal(r) shl 16) or
            (canal(g) shl 8) or canal(b)
    }

    /** La couleur d'une case, tirée de sa clé d'aime ou, à défaut, de son titre. */
    fun couleurCase(cleAime: String, titre: String = ""): Int {
        // With both keys empty the hue is 0.
        val t = teinte(if (cleAime.isNotEmpty()) cleAime else titre)
        return couleurArgb(t)
    }

    /**
     * Les initiales d'une pochette manquante : le premier point de code des deux premiers mots de
     * l'artiste (à défaut, du titre), une fois retiré ce qui n'est ni lettre, ni chiffre, ni espace ;
     * en majuscules, « ? » si rien ne reste.
     */
    fun initiales(artiste: String, titre: String): String {
        // ifEmpty, not ifBlank: an artist made only of spaces or punctuation does not fall back to
        // the title and yields "?". Example: "AC/DC & co" cleans to "AC DC   co", which gives
        // "AD".
        val base = artiste.ifEmpty { titre }.ifEmpty { "?" }
        val mots = NON_MOT.replace(base, " ").trim().split(Regex("\\s+"))
        val premier = mots.getOrNull(0)?.let(::initialesPremiere).orEmpty()
        val deuxieme = mots.getOrNull(1)?.let(::initialesPremiere)
        return ((premier + (deuxieme ?: "")).ifEmpty { "?" }).uppercase()
    }

    /**
     * Splitting a fully cleaned, blank text yields one empty word; that case ends in "?".
     */
    private fun initialesPremiere(mot: String): String = when {
        mot.isEmpty() -> ""
        else -> String(Character.toChars(mot.codePointAt(0)))
    }
}

/** L'objet JSON vu comme table, vide s'il est nul. */
private fun JsonObject?.orEmpty(): Map<String, JsonElement> = this ?: emptyMap()
