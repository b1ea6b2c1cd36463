/*
 * Checks and encodes a user's problem report about a show or an episode, then turns the server's
 * HTTP reply into an outcome. `identifiant` gives an episode its sendable form: a valid 16-hex key
 * as is, or else a hashed "u:" or "g:" reference. `envoyable` checks the show id, the presence and
 * form of that identifier for the target, and the input rules of `erreur`. `corps` then writes the
 * JSON body, and `issue` reads the status code and body returned for it.
 */
package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.MessageDigest

/** Signalement d'un problème sur une émission ou un épisode. */
object SignalerProbleme {

    const val CHEMIN = "/api/v1/signalement.php"

    /**
     * A show id is 1 to 80 characters: a lowercase letter or digit first, then lowercase letters,
     * digits or hyphens.
     */
    private val ID_EMISSION = Regex("^[a-z0-9][a-z0-9-]{0,79}\$")
    private val CLE_EPISODE = Regex("^[0-9a-f]{16}$")
    private val REFERENCE = Regex("^[ug]:[0-9a-f]{16}$")

    fun idEmissionValide(id: String) = ID_EMISSION.matches(id)

    /** Clé d'épisode : 16 chiffres hexadécimaux. */
    fun cleEpisodeValide(cle: String) = CLE_EPISODE.matches(cle)

    /** Référence hachée : « u: » pour l'URL audio, « g: » pour l'identifiant du flux. */
    fun referenceValide(ref: String) = REFERENCE.matches(ref)

    fun identifiantValide(x: String) = cleEpisodeValide(x) || referenceValide(x)

    /**
     * Identifiant envoyable : la clé si elle est valide, sinon une empreinte de l'URL audio,
     * à défaut de l'identifiant du flux.
     */
    fun identifiant(id: String, url: String?): String? = when {
        // The branch order sets the priority: key, then audio URL, then feed id. For example, an
        // invalid id "abc" with a blank URL yields "g:" followed by a hash of "abc".
        cleEpisodeValide(id) -> id
        !url.isNullOrBlank() -> "u:" + empreinte(url.trim())
        id.isNotBlank() -> "g:" + empreinte(id.trim())
        else -> null
    }

    /**
     * The first 16 hex characters are the first 8 bytes of the SHA-256, which is what REFERENCE
     * expects after the prefix.
     */
    private fun empreinte(texte: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(texte.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(16)

    /** Blancs et caractères de contrôle, de format ou de saut de ligne condensés en une espace, bords retirés. */
    fun nettoyer(brut: String): String = buildString {
        // `espace` starts true, so leading invisible characters add nothing, and each run of them
        // collapses to one space; `trimEnd` drops the last one. For example, "  a\t\nb " becomes
        // "a b".
        var espace = true
        for (c in brut) {
            val invisible = c.isWhitespace() || Character.getType(c).let {
                it == Character.CONTROL.toInt() || it == Character.FORMAT.toInt() || it == Character.LINE_SEPARATOR.toInt()
            }
            if (invisible) {
                if (!espace) append(' ')
                espace = true
            } else {
                append(c)
                espace = false
            }
        }
    }.trimEnd()

    /**
     * Unlike `nettoyer`, this only turns line breaks into spaces and cuts at 140 characters,
     * without collapsing runs.
     */
    fun limiter(brut: String): String =
        brut.replace('\n', ' ').replace('\r', ' ').take(140)

    /** Message d'erreur de saisie, ou null si le signalement est correct. */
    fun erreur(cible: CibleProbleme, motif: String?, texte: String): String? {
        // An unknown motif stops here before the text is looked at; the 140 limit applies to the
        // cleaned text, so runs of spaces count as one.
        val choix = MotifsProbleme.trouver(cible, motif) ?: return "Choisir un motif."
        val fin = nettoyer(texte)
        if (fin.length > 140) return "140 caractères au plus."
        if (choix.autre && fin.isEmpty()) return "Avec « Autre », décrire le problème en quelques mots."
        return null
    }

    fun envoyable(p: ProblemeSignale): Boolean {
        if (!idEmissionValide(p.emission)) return false
        // An episode target needs a valid key or reference; any other target must carry no episode
        // at all.
        if (p.cible == CibleProbleme.EPISODE) {
            val episode = p.episode
            if (episode == null || !identifiantValide(episode)) return false
        } else if (p.episode != null) {
            return false
        }
        return erreur(p.cible, p.motif, p.texte) == null
    }

    fun corps(p: ProblemeSignale): String = buildJsonObject {
        put("cible", p.cible.code)
        put("id", p.emission)
        if (p.cible == CibleProbleme.EPISODE) {
            val episode = p.episode ?: ""
            // A "u:"/"g:" reference goes under "reference" and a bare key under "episode"; the
            // empty fallback only appears for reports `envoyable` rejects.
            put(if (referenceValide(episode)) "reference" else "episode", episode)
        }
        put("motif", p.motif)
        nettoyer(p.texte).takeIf { it.isNotEmpty() }?.let { put("texte", it) }
        // The player error is sent only for an episode reported as not playing, and only if
        // `ErreurLecteur.valide` accepts it.
        val erreur = p.erreur?.takeIf {
            p.cible == CibleProbleme.EPISODE &&
                p.motif == "ne_se_lit_pas" &&
                ErreurLecteur.valide(it)
        }
        if (erreur != null) {
            // Code numérique seulement s'il n'est fait que de chiffres.
            val code = erreur.takeIf { s -> s.all { it.isDigit() } }
                ?.toIntOrNull()?.takeIf { (0..99999).contains(it) }
            // For example, "404" goes out as the number 404, while "123456" (over 99999) and "E12"
            // go out as strings.
            if (code != null) put("erreur", code) else put("erreur", erreur)
        }
    }.toString()

    /**
     * A 404 is marked true only when the body's error code is `emission_inconnue` or
     * `episode_inconnu`. Every status not listed, such as 500, becomes `Passager` with the given
     * retry delay.
     */
    fun issue(code: Int, corps: String, retryAfterS: Long? = null): IssueProbleme = when (code) {
        202 -> IssueProbleme.Recu(deja(corps))
        400 -> IssueProbleme.Refuse(false)
        401, 403 -> IssueProbleme.NonAutorise
        404 -> IssueProbleme.Refuse(
            ApiSite.erreur(corps)?.code in setOf("emission_inconnue", "episode_inconnu"))
        else -> IssueProbleme.Passager(retryAfterS)
    }

    /**
     * True only when the "deja" field reads as the text "true".
     */
    private fun deja(corps: String) =
        texte(objet(analyser(corps)), "deja") == "true"
}
