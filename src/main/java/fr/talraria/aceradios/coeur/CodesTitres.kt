/*
 * Recognises the identification codes that stations put in stream metadata instead of a title, and
 * exchanges their status with a shared web endpoint. code cleans raw text and accepts a single
 * code, a spaced pair or a hyphenated numeric pair, and codeIcy feeds it from ICY metadata.
 * famille picks the station family that scopes each query. url and urlLot build the requests, lire
 * and lireLot turn the JSON reply into EtatCode, and corps builds a proposal body. traduireLocal
 * swaps untold titles for locally recognised ones.
 */
package fr.talraria.aceradios.coeur

import fr.talraria.aceradios.coeur.ApiSite.TitreAffiche
import fr.talraria.aceradios.coeur.ApiSite.TitresStation
import java.net.URI
import java.text.Normalizer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Les « codes » d'identification qu'une station envoie dans ses métadonnées de flux au lieu d'un titre.
 */
object CodesTitres {
    val SOURCES = setOf("base", "locale", "audd", "acoustid", "manuel")
    val DROITS = listOf("titres", "reconnaitre", "audd", "acoustid")
    private val STATUTS = setOf("sur", "a_confirmer", "conteste", "inconnu")

    /** Réputation partagée des codes de jingle/publicité. */
    const val CHEMIN = "/api/v1/codes-titres.php"
    const val LOT_MAX = 50
    const val RECONNUS_MAX = 5_000
    const val DUREE_SUR = 30L * 24 * 3600
    const val DUREE_AUTRE = 10L * 60
    const val DUREE_ESSAI = 365L * 24 * 3600
    const val SCORE_AUDD_NET = 100
    const val SCORE_FORT = 90
    const val NON_COMMUNIQUE = "Titre non communiqué par la station"

    private const val CODE_NUMERIQUE = "(?:nrjaudio_[0-9]{1,12}|[0-9]{1,12})"
    private const val CODE_ALPHANUMERIQUE = "(?:nrjaudio_[0-9]{1,12}|[0-9]{1,12}|[A-Z]{1,4}[0-9]{1,6}(?:-[0-9]{1,4})?)"
    private val SEUL = Regex("($CODE_ALPHANUMERIQUE)")
    private val PAIRE = Regex("($CODE_ALPHANUMERIQUE) - ($CODE_ALPHANUMERIQUE)")
    private val NORMALISE = Regex("($CODE_NUMERIQUE)-($CODE_NUMERIQUE)")
    private val GENERIQUE = Regex("(?:nrjaudio_)?9+")
    private val ESPACES = Regex("[ \\t]+")

    /** Code normalisé extrait du texte brut (code seul ou paire de codes), `null` s'il n'y en a pas. */
    fun code(brut: String?): String? {
        val texte = brut ?: return null
        // Text over 80 UTF-8 bytes is rejected before any regex runs.
        if (texte.toByteArray(Charsets.UTF_8).size > 80) return null
        val nettoye = ESPACES.replace(texte, " ").trim(' ', '\t')
        // SEUL is tried first and has one group. PAIRE needs " - " between two codes, while
        // NORMALISE only joins numeric codes with a bare hyphen.
        val m = SEUL.matchEntire(nettoye) ?: PAIRE.matchEntire(nettoye) ?: NORMALISE.matchEntire(nettoye) ?: return null
        val a = m.groupValues[1]
        // Without a second group, as with SEUL, b falls back to a, so a lone code compares equal
        // to itself.
        val b = m.groupValues.getOrNull(2)?.ifEmpty { null } ?: a
        // Codes made only of nines, with or without the nrjaudio_ prefix, such as "999", are
        // refused.
        if (GENERIQUE.matches(a) || GENERIQUE.matches(b)) return null
        // Examples: "7 - 7" gives "7", "123 - 456" gives "123-456", and "AB12-3 - 45" keeps the
        // spaced form because a hyphen is already present.
        return when {
            a == b -> a
            (a + b).contains('-') -> "$a - $b"
            else -> "$a-$b"
        }
    }

    fun codeIcy(streamTitle: String?, blocBrut: String?): String? {
        // A block flagged adw_ad='true' yields no code, even when streamTitle is given.
        if (blocBrut != null && Regex("adw_ad\\s*=\\s*'true'", RegexOption.IGNORE_CASE).containsMatchIn(blocBrut)) return null
        // streamTitle wins over the block. With neither, the result is null.
        val brut = streamTitle ?: Regex("StreamTitle='(.*?)';").find(blocBrut ?: return null, 0)?.groupValues?.get(1)
        return code(brut)
    }

    fun famille(s: Station): String? {
        // A missing or unparsable stream URL leaves the host null, so only the groupe test can
        // mark the station as nrj.
        val flux = runCatching { URI(s.flux ?: "").host }.getOrNull()?.lowercase()
        val nrj = s.groupe == "nrj" || flux == "streaming.nrjaudio.fm"
        if (!nrj) return null
        return when {
            s.id.startsWith("nrjg-nostalgie-") -> "nostalgie"
            s.id.startsWith("nrjg-rire-") -> "rire"
            // Combining marks are stripped after NFD, so a name such as "Chérie FM" matches
            // "cherie".
            Normalizer.normalize(s.nom, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "").lowercase().trim().startsWith("cherie") -> "cherie"
            else -> "nrj"
        }
    }

    fun url(base: String, famille: String, code: String): String =
        "$base$CHEMIN?famille=${ApiSite.encoder(famille)}&codes=${ApiSite.encoder(code)}"

    fun urlLot(base: String, famille: String, codes: List<String>): String =
        "$base$CHEMIN?famille=${ApiSite.encoder(famille)}&codes=${ApiSite.encoder(codes.take(LOT_MAX).joinToString(","))}"

    fun lireLot(texte: String, codes: List<String>): Map<String, EtatCode> =
        codes.mapNotNull { code -> lire(texte, code)?.let { code to it } }.toMap()

    fun lire(texte: String, code: String): EtatCode? {
        val racine = analyser(texte).objet()
        // The expected shape is {"codes": {code: {statut, artiste, titre}}}, and any other shape
        // gives null.
        val donnees = racine?.get("codes").objet()?.get(code).objet() ?: return null
        val statut = donnees.texte("statut")?.takeIf { it in STATUTS } ?: return null
        val etat = EtatCode(statut, donnees.texte("artiste"), donnees.texte("titre"))
        // A "sur" status is returned only if etat.sur also holds. Other known statuses always
        // pass.
        return etat.takeIf { statut != "sur" || etat.sur }
    }

    @Suppress("LongParameterList")
    fun corps(
        station: String,
        code: String,
        artiste: String,
        titre: String,
        source: String,
        action: String = "proposer",
        manuel: Boolean = false,
        score: Int? = null,
    ): JsonObject = buildJsonObject {
        put("v", 1)
        put("station", station)
        put("code", code)
        put("artiste", artiste)
        put("titre", titre)
        put("source", if (manuel) "manuel" else source)
        put("action", action)
        // In manual mode the source becomes "manuel" and no score is sent. Otherwise a score
        // outside 0..100 is dropped.
        if (manuel) put("manuel", true) else score?.takeIf { it in 0..100 }?.let { put("score", it) }
    }

    /**
     * Any position, whatever its value, yields the fixed score 100.
     */
    fun scoreAudD(position: Int?): Int? = if (position != null) SCORE_AUDD_NET else null
    /**
     * For example, audd with 95 counts as strong, while acoustid with 89 or manuel with 100 does
     * not.
     */
    fun voixForte(source: String?, score: Int?): Boolean = source in setOf("audd", "acoustid") && score != null && score >= SCORE_FORT

    /**
     * The first match wins. "téléphone" is matched case-sensitively, the other labels without
     * case.
     */
    fun sourceReconnaissance(origine: String?): String? = when {
        origine == null -> null
        origine.contains("téléphone") -> "locale"
        origine.contains("base", true) -> "base"
        origine.contains("AudD", true) -> "audd"
        origine.contains("AcoustID", true) -> "acoustid"
        else -> null
    }

    fun traduireLocal(t: TitresStation, reconnu: (String) -> Pair<String, String>?): TitresStation {
        fun TitreAffiche?.ligne(): TitreAffiche? {
            if (this == null || code == null) return this
            // Lines that already have a real title and a non-empty artist are left unchanged.
            if (titre != NON_COMMUNIQUE && artiste.isNotEmpty()) return this
            val r = reconnu(code) ?: return this
            return copy(artiste = r.first, titre = r.second)
        }
        // ligne returns non-null for any non-null input, which is what the !! on history entries
        // relies on.
        return t.copy(enCours = t.enCours.ligne(), historique = t.historique.map { it.ligne()!! })
    }

    fun libelle(code: String): String = NON_COMMUNIQUE

    /** Contenu brut de la primitive JSON sous la clé [k], `null` si absente ou non primitive. */
    internal fun primitif(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.content

}
