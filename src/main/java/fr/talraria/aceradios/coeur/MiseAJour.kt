package fr.talraria.aceradios.coeur

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Mises à jour de l'application Android.
 *
 *  Lit `programmes.json` (section stable et, si demandé, la section
 *  optionnelle `beta`) et propose la version la plus récente trouvée. Le
 *  parsing est tolérant : entrée inconnue ou champ absent → ignoré, jamais un
 *  plantage. Vérifie aussi l'APK téléchargé (taille, SHA-256, paquet,
 *  versionCode, certificats) avant installation. */
object MiseAJour {

    /** Empreinte SHA-256 attendue de la publication. */
    const val EMPREINTE_PUBLICATION =
        "c129bb0fc676e572ef319e424dc1479b8329be639c1668e3589631b30785277a"

    /** Chemin de l'API des programmes. */
    const val CHEMIN = "/api/v1/programmes.php"

    /** Une vérification au plus par jour. */
    const val UN_JOUR = 24L * 60 * 60 * 1000

    /** Taille maximale acceptée pour un APK. */
    const val TAILLE_MAX = 100L * 1024 * 1024

    /**
     * Lower-case hex only, which is why sha256 values are lower-cased before matching.
     */
    private val SHA = Regex("^[0-9a-f]{64}$")
    private val FICHIER = Regex("^[A-Za-z0-9._-]{1,120}\\.apk$")
    /**
     * Exactly one segment under /telechargements/; no '/' or ':' can follow, so scheme, host and
     * subfolders are rejected.
     */
    private val CHEMIN_APK = Regex("^/telechargements/[A-Za-z0-9._-]{1,120}\\.apk$")
    /**
     * One to four numeric parts of 1–4 digits: "1.5.9" matches, "1.5.9-42" and "1..5" do not.
     */
    private val VERSION = Regex("^[0-9]{1,4}(\\.[0-9]{1,4}){0,3}$")

    /** Programme le plus récent de `programmes.json` (bêta comprises si
     *  [beta]), ou null si le texte ou la section `programmes` est invalide. */
    fun lire(texte: String, beta: Boolean = false): ProgrammeAndroid? {
        val racine = objet(analyser(texte)) ?: return null
        // Unlike `beta`, a missing or non-list `programmes` rejects the whole text. Invalid
        // entries are dropped one by one.
        val stables = liste(racine["programmes"])?.let { entrees(it, false) } ?: return null
        val betas = if (beta) {
            liste(racine["beta"])?.let { entrees(it, true) } ?: emptyList()
        } else {
            emptyList()
        }
        // Empty list gives null. On equal versions the first one is kept, and stables come first,
        // so a stable beats a beta of the same version.
        return (stables + betas).maxWithOrNull { a, b -> ApiSite.comparerVersions(a.version, b.version) }
    }

    /** Déduit le canal d'une version installée dans un `programmes.json` :
     *  présente en `programmes` → stable ; sinon présente en `beta` → beta ;
     *  sinon inconnu. */
    fun canalDeLaVersion(texte: String?, installee: String): CanalVersion {
        // Null text or any failure while parsing gives INCONNU.
        val racine = runCatching { objet(analyser(texte ?: return CanalVersion.INCONNU)) }
            .getOrNull() ?: return CanalVersion.INCONNU
        // "1.5.9-42-gdeadbee" → "1.5.9".
        val v = installee.substringBefore('-')
        return when {
            // Stable is tested first, so a version listed in both sections counts as STABLE.
            porte(racine, v, "programmes", false) -> CanalVersion.STABLE
            porte(racine, v, "beta", true) -> CanalVersion.BETA
            else -> CanalVersion.INCONNU
        }
    }

    /**
     * Only entries that pass entree's checks count, so a listed but malformed entry does not fix
     * the channel.
     */
    private fun porte(
        racine: JsonObject, version: String, section: String, beta: Boolean,
    ): Boolean = (liste(racine[section])?.let { entrees(it, beta) } ?: emptyList()).any { it.version == version }

    /** Entrées valides d'une section : APK Android de ace-radios seulement. */
    private fun entrees(brut: List<JsonElement>, beta: Boolean): List<ProgrammeAndroid> = brut
        .mapNotNull { objet(it) }
        .filter { o ->
            texte(o, "plateforme") == "android" &&
                (texte(o, "nom") ?: "ace-radios") == "ace-radios" &&
                (texte(o, "type") ?: "apk") == "apk"
        }
        .mapNotNull { entree(it, beta) }

    /**
     * Any missing or malformed field drops this entry only, never the section.
     */
    private fun entree(o: JsonObject, beta: Boolean): ProgrammeAndroid? {
        val version = texte(o, "version")?.takeIf { VERSION.matches(it) } ?: return null
        val fichier = texte(o, "fichier")?.takeIf { FICHIER.matches(it) } ?: return null
        // From 1 to 104 857 600 bytes; 0, negatives and larger files are rejected.
        val taille = entier(o, "taille")?.takeIf { it in 1..TAILLE_MAX } ?: return null
        val sha256 = texte(o, "sha256")?.lowercase()?.takeIf { SHA.matches(it) } ?: return null
        val url = texte(o, "url")?.takeIf { CHEMIN_APK.matches(it) } ?: return null
        return ProgrammeAndroid(
            version = version,
            fichier = fichier,
            taille = taille,
            sha256 = sha256,
            chemin = url,
            nouveautes = QuoiDeNeuf.lire(o["nouveautes"]).take(10),
            beta = beta,
        )
    }

    /** La version distante est-elle STRICTEMENT plus récente que celle installée ?
     *  @param installee `versionName` installé, qui peut porter un suffixe de
     *  build (`1.5.9-42-gdeadbee`) : seule la partie avant le premier '-' est
     *  comparée. */
    fun plusRecente(distante: String, installee: String): Boolean =
        ApiSite.comparerVersions(distante, installee.substringBefore('-')) > 0

    /** Propose [p] s'il est plus récent que la version installée ; la mise à
     *  jour est obligatoire si [versionMin] est valide et plus récente que
     *  la version installée. */
    fun proposer(p: ProgrammeAndroid?, installee: String, versionMin: String?): Proposition {
        // An equal version is not offered: the comparison is strict.
        val offre = p?.takeIf { plusRecente(it.version, installee) }
        // Independent of offre: the update can be mandatory with a null programme. A malformed
        // versionMin is ignored.
        val obligatoire = versionMin != null && VERSION.matches(versionMin) &&
            plusRecente(versionMin, installee)
        return Proposition(offre, obligatoire)
    }

    /** Raison de refuser l'installation, ou null si on peut y aller. Une bêta
     *  n'est installée que si l'option bêta est cochée et qu'aucune version
     *  stable au moins aussi récente n'est maintenant proposée. */
    fun refuserInstallation(p: ProgrammeAndroid, recevoirBeta: Boolean, reponse: String?): String? {
        // Stable releases are never refused here.
        if (!p.beta) return null
        if (!recevoirBeta) {
            return "« Recevoir les versions bêta » est décochée : la version bêta ${p.version} " +
                "n'est pas installée"
        }
        // If the fresh response is missing or unreadable, the beta is allowed. Beta 1.6.0 with a
        // stable 1.6.0 now published is refused.
        val fraiche = reponse?.let { lire(it, beta = true) }
        return if (fraiche != null && !fraiche.beta && ApiSite.comparerVersions(fraiche.version, p.version) >= 0) {
            "la version stable ${fraiche.version} est maintenant proposée à la place de la bêta ${p.version}"
        } else {
            null
        }
    }

    /** Retire le programme proposé si sa version est celle écartée par
     *  l'utilisateur. Une mise à jour obligatoire n'est jamais écartée. */
    fun sansVersionEcartee(p: Proposition, ecartee: String?): Proposition = when {
        // Mandatory wins over the user's choice to skip.
        p.obligatoire || ecartee == null -> p
        // Exact string match only: any other version, newer or not, is still offered.
        p.programme?.version == ecartee -> p.copy(programme = null)
        else -> p
    }

    // ── Empreintes ──────────────────────────────────────────────────────────

    /** SHA-256 hexadécimal (minuscules) d'un flux lu jusqu'au bout. */
    fun sha256(e: InputStream): String {
        // Reads to end of stream but does not close it. The caller owns it.
        val md = MessageDigest.getInstance("SHA-256")
        val tampon = ByteArray(64 * 1024)
        while (true) {
            val n = e.read(tampon)
            if (n < 0) break
            md.update(tampon, 0, n)
        }
        // Two hex digits per byte give 64 characters, the format SHA accepts.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256(octets: ByteArray): String = sha256(ByteArrayInputStream(octets))

    /** Empreinte d'un certificat de signature (SHA-256 de ses octets). */
    fun empreinte(certificat: ByteArray): String = sha256(certificat)

    /** Vérifie l'APK téléchargé ; renvoie la raison du refus, ou null. Refuse :
     *  - taille ou SHA-256 différents de ceux publiés ;
     *  - fichier illisible ou nom de paquet étranger ;
     *  - versionCode pas strictement plus récent que celui installé ;
     *  - certificats différents de ceux de l'application installée, ou ne
     *    contenant pas [empreinteExigee] quand elle est donnée. */
    fun verifier(
        p: ProgrammeAndroid,
        tailleFichier: Long,
        sha256Fichier: String,
        paquetApk: String?,
        paquetInstalle: String,
        versionCodeApk: Long?,
        versionCodeInstalle: Long,
        signatairesApk: Set<String>,
        signatairesInstalles: Set<String>,
        empreinteExigee: String?,
    ): String? = when {
        // Checks run in order and only the first failing reason is returned.
        tailleFichier != p.taille ->
            "taille inattendue (${tailleFichier} octets au lieu de ${p.taille})"
        !sha256Fichier.equals(p.sha256, ignoreCase = true) ->
            "empreinte SHA-256 différente de celle publiée"
        paquetApk == null -> "fichier qui n'est pas un APK lisible"
        paquetApk != paquetInstalle -> "APK d'une autre application ($paquetApk)"
        // A null or equal versionCode is refused, so neither reinstall nor downgrade passes.
        versionCodeApk == null || versionCodeApk <= versionCodeInstalle ->
            "version pas plus récente que celle installée"
        // The sets must be equal, not merely overlap. An empty APK set is always refused, even if
        // the installed set is empty too.
        signatairesApk.isNotEmpty() && signatairesApk == signatairesInstalles -> {
            when {
                // Case-sensitive lookup; fingerprints from empreinte are lower-case.
                empreinteExigee != null && empreinteExigee !in signatairesApk ->
                    "certificat de signature inconnu"
                else -> null
            }
        }
        else -> "certificat de signature différent de celui de l'application installée"
    }

    /** Vrai si la dernière vérification date d'au moins un jour, ou si
     *  l'horloge est revenue en arrière. */
    fun aVerifier(derniereMs: Long, maintenantMs: Long): Boolean =
        maintenantMs - derniereMs >= UN_JOUR || maintenantMs < derniereMs
}
