package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Catalogue « Webradios du Groupe » : lecture du flux contre le contrat [CONTRAT], filtrage
 * des adresses (HTTPS sur hôte autorisé) et corps du POST. Aucun Android/réseau ici.
 */
object WebradiosGroupe {
    /** Contrat versionné du flux. */
    const val CONTRAT = "webradios-groupe-1"

    /** Nombre maximal d'entrées lues dans le tableau. */
    const val MAX = 500

    /** Seuil sous lequel une lecture renvoie [LectureGroupe.TropPeu]. */
    const val MIN_VALIDES = 5

    /** Chemin de l'API du catalogue. */
    const val CHEMIN = "/api/v1/webradios-groupe.php"

    /** Hôte autorisé pour les flux audio. */
    const val HOTE_FLUX = "streaming.nrjaudio.fm"

    /** Hôte autorisé pour les logos (HTTPS seul). */
    const val HOTE_LOGO = "players.nrjaudio.fm"
    private const val ACCROCHE_MAX = 200
    private const val NOM_MAX = 120
    private val IDENTIFIANT = Regex("^[0-9A-Za-z_-]{1,32}$")

    /** Le corps commence-t-il (blancs initiaux ignorés) par `[` ou `{` ? */
    fun ressembleAJson(texte: String): Boolean {
        val premier = texte.trimStart().firstOrNull()
        return premier == '[' || premier == '{'
    }

    /** Le corps est-il une page de challenge anti-bot Cloudflare ? Heuristique sur des
     *  marqueurs textuels, appliquée seulement si le corps ne ressemble pas à du JSON. */
    fun estPageCloudflare(texte: String): Boolean {
        if (ressembleAJson(texte)) return false
        val bas = texte.lowercase()
        return "just a moment" in bas ||
            "cf-chl" in bas ||
            "cloudflare" in bas ||
            "enable javascript and cookies" in bas
    }

    /** Déballe le résultat d'un script JS : chaîne JSON → son contenu ; `null`, vide ou
     *  valeur non chaîne → chaîne vide. */
    fun decoderResultatJs(brut: String?): String {
        if (brut.isNullOrBlank() || brut == "null") return ""
        val element = analyser(brut) as? JsonPrimitive ?: return ""
        return if (element.isString) element.content else ""
    }

    /**
     * Lit la charge utile du flux contre le contrat [CONTRAT] : tableau attendu, entrées
     * invalides écartées, ordre serveur préservé. Échec dur → [LectureGroupe.Invalide],
     * sous le seuil → [LectureGroupe.TropPeu].
     */
    fun lire(texte: String): LectureGroupe {
        // Page Cloudflare détectée avant l'analyse JSON.
        if (estPageCloudflare(texte)) return LectureGroupe.PageCloudflare
        // A payload that is not an array yields Invalide, never an empty list.
        val tableau = liste(analyser(texte)) ?: return LectureGroupe.Invalide
        // Only the first MAX entries are examined. A 600-entry array is judged on its first 500,
        // and the rest are neither kept nor counted.
        val bruts = tableau.take(MAX)
        // Doublons d'id : seule la première occurrence est gardée.
        val valides = bruts.mapNotNull { webradio(objet(it)) }.distinctBy { it.id }
        if (valides.size < MIN_VALIDES) {
            // Aucun objet dans le tableau → Invalide ; sinon → TropPeu.
            if (bruts.none { objet(it) != null }) return LectureGroupe.Invalide
            return LectureGroupe.TropPeu(valides.size)
        }
        // The second value counts every discarded entry, duplicates included. 500 read and 480
        // kept gives 20.
        return LectureGroupe.Liste(valides, bruts.size - valides.size)
    }

    /** Entrée tolérante : `id`, `name` et au moins une URL audio valide requis, sinon
     *  écartée. */
    private fun webradio(o: JsonObject?): WebradioGroupe? {
        o ?: return null
        // The id is trimmed before matching, so surrounding spaces are accepted. Only 1 to 32
        // letters, digits, '_' or '-' pass.
        val id = texte(o, "id")?.trim()?.takeIf { IDENTIFIANT.matches(it) } ?: return null
        val name = texte(o, "name")?.trim()?.takeIf { it.isNotEmpty() && it.length <= NOM_MAX }
            ?: return null
        val mp3 = adresse(texte(o, "url_128k_mp3"), HOTE_FLUX)
        val hd = adresse(texte(o, "url_hd_aac"), HOTE_FLUX)
        val aac = adresse(texte(o, "url_64k_aac"), HOTE_FLUX)
        if (mp3.isEmpty() && hd.isEmpty() && aac.isEmpty()) return null
        return WebradioGroupe(
            id = id,
            name = name,
            claim = (texte(o, "claim")?.trim() ?: "").take(ACCROCHE_MAX),
            url128kMp3 = mp3,
            urlHdAac = hd,
            url64kAac = aac,
            logo = adresse(texte(o, "logo"), HOTE_LOGO),
        )
    }

    /**
     * Garde sur une adresse brute : HTTPS sur [hote] exactement (casse ignorée), ou chaîne
     * vide sinon.
     */
    internal fun adresse(brut: String?, hote: String): String {
        val u = urlHttpsSure(brut) ?: return ""
        // The host runs up to the first '/', '?' or '#'. A port or user info stays attached, so
        // "host:443" never matches.
        val hoteBrut = u.substring("https://".length).substringBefore('/')
            .substringBefore('?').substringBefore('#')
        // The comparison is exact, so subdomains of the allowed host are rejected too.
        return u.takeIf { hoteBrut.equals(hote, ignoreCase = true) } ?: ""
    }

    /**
     * Corps POST : `contrat`, `site`, `lu_le` et `webradios` (champs vides omis).
     */
    fun corps(site: SiteGroupe, luLe: Long, webradios: List<WebradioGroupe>): String = buildJsonObject {
        put("contrat", CONTRAT)
        put("site", site.code)
        put("lu_le", luLe)
        put("webradios", buildJsonArray {
            for (w in webradios) add(buildJsonObject {
                put("id", w.id)
                put("name", w.name)
                // Only id and name are always sent. Empty strings mean absent or rejected and are
                // omitted.
                if (w.claim.isNotEmpty()) put("claim", w.claim)
                if (w.url128kMp3.isNotEmpty()) put("url_128k_mp3", w.url128kMp3)
                if (w.urlHdAac.isNotEmpty()) put("url_hd_aac", w.urlHdAac)
                if (w.url64kAac.isNotEmpty()) put("url_64k_aac", w.url64kAac)
                if (w.logo.isNotEmpty()) put("logo", w.logo)
            })
        })
    }.toString()
}
