package fr.talraria.aceradios.coeur

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lit le fichier `nouveautes.json` et décide quelles nouveautés annoncer à l'ouverture
 * de l'application.
 */
object QuoiDeNeuf {

    const val FICHIER = "nouveautes.json"

    /** Nombre de points annoncés par défaut. */
    const val POINTS_MAX = 8

    /** Nombre de points « à venir » montrés par défaut. */
    const val POINTS_MISE_A_JOUR = 5

    /** Longueur maximale du texte d'un point. */
    const val TEXTE_MAX = 200

    /** Les genres reconnus ; le premier sert par défaut. */
    val GENRES = listOf("Ajouté", "Modifié", "Corrigé", "Retiré")

    /**
     * Lowercase letters, digits and hyphens, 1 to 40 characters, not starting with a hyphen:
     * "wifi-2" passes, "-x" and "Wifi" do not.
     */
    private val IDENTIFIANT = Regex("^[a-z0-9][a-z0-9-]{0,39}$")
    /**
     * One to four dot-separated parts of up to four digits, such as "2" or "1.10.3"; a suffix like
     * "-beta" is rejected.
     */
    private val VERSION = Regex("^[0-9]{1,4}(\\.[0-9]{1,4}){0,3}\$")

    fun lire(texte: String?): List<VersionNouveautes> {
        // Null or blank text gives an empty list without being parsed.
        if (texte.isNullOrBlank()) return emptyList()
        return lire(analyser(texte))
    }

    /**
     * Lit le fichier s'il sait encore le lire.
     *
     * Deux formes sont comprises : une liste de versions, et le classeur nommé
     * (`{ "format": 1, "versions": [...] }`). Toute autre forme donne une liste vide.
     */
    fun lire(e: JsonElement?): List<VersionNouveautes> {
        var versions: JsonArray? = null
        if (e is JsonObject) {
            // A missing format is read as format 1; any other value drops the whole file.
            val format = entier(e, "format")
            if (format != null && format != 1L) return emptyList()
            versions = liste(e["versions"])
        }
        if (versions == null) {
            versions = liste(e) ?: return emptyList()
        }

        // Non-objects and entries without a valid version are dropped one by one, not the whole
        // file.
        val analysees = versions.mapNotNull { objet(it) }.mapNotNull { o ->
            val numero = texte(o, "version")?.trim()?.takeIf { VERSION.matches(it) }
                ?: return@mapNotNull null

            val points = (liste(o["points"]) ?: emptyList()).mapNotNull { point(objet(it)) }

            // Un identifiant qui ne tient pas le patron est simplement ignoré.
            val verifier = (liste(o["verifier"]) ?: emptyList())
                .mapNotNull { (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content }
                .mapNotNull { it.trim().takeIf { identifiant -> IDENTIFIANT.matches(identifiant) } }
                .distinct()

            // Dropping empty versions here means they cannot shadow a later duplicate in
            // distinctBy.
            if (points.isEmpty() && verifier.isEmpty()) return@mapNotNull null

            // The date is trimmed and cut to 10 characters; a missing date becomes an empty
            // string.
            VersionNouveautes(
                version = numero,
                date = texte(o, "date")?.trim().orEmpty().take(10),
                points = points,
                verifier = verifier,
            )
        }

        // Une version en double ne garde que sa première occurrence ; la plus récente d'abord.
        return analysees.distinctBy { it.version }.sortedWith { a, b -> comparer(b.version, a.version) }
    }

    private fun point(o: JsonObject?): PointNouveaute? {
        // Whitespace runs, newlines included, collapse to single spaces; an all-blank text drops
        // the point.
        val texte = texte(o, "texte")
            ?.split(Regex("\\s+"))
            ?.filter { it.isNotEmpty() }
            ?.joinToString(" ")
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // Case is ignored when matching, but the listed spelling is stored; an unknown or missing
        // genre falls back to "Ajouté".
        val genre = texte(o, "genre")?.trim()
            ?.let { valeur -> GENRES.firstOrNull { it.equals(valeur, ignoreCase = true) } }
            ?: GENRES.first()
        // Values outside 1..999999 are discarded, which keeps the later toInt() exact.
        val ticket = entier(o, "ticket")?.takeIf { it in 1L..999_999L }
        // Un texte trop long est tronqué et se termine par une ellipse.
        val bornee = if (texte.length > TEXTE_MAX) {
            // 199 characters plus the ellipsis keep the result within 200; trimEnd avoids a space
            // before the ellipsis.
            texte.take(TEXTE_MAX - 1).trimEnd() + "…"
        } else {
            texte
        }
        return PointNouveaute(texte = bornee, ticket = ticket?.toInt(), genre = genre)
    }

    /** Compare deux versions en ignorant ce qui suit le premier `-`. */
    fun comparer(a: String, b: String): Int =
        ApiSite.comparerVersions(a.substringBefore('-'), b.substringBefore('-'))

    /**
     * Les versions publiées après [vue] et qui ne dépassent pas [actuelle], la plus récente d'abord.
     */
    fun sautees(
        versions: List<VersionNouveautes>,
        vue: String,
        actuelle: String?,
    ): List<VersionNouveautes> =
        versions
            .filter { comparer(it.version, vue) > 0 && (actuelle == null || comparer(it.version, actuelle) <= 0) }
            .sortedWith { a, b -> comparer(b.version, a.version) }

    /** Les points des versions, sans doublon de texte (casse ignorée), limités à [max]. */
    fun points(versions: List<VersionNouveautes>, max: Int = POINTS_MAX): List<PointNouveaute> =
        versions.asSequence()
            .flatMap { it.points }
            .distinctBy { it.texte.lowercase(Locale.ROOT) }
            .take(max)
            .toList()

    /**
     * Sans version vue, c'est un premier lancement ; sinon on annonce les nouveautés des versions
     * sautées, s'il y en a.
     */
    fun decider(versions: List<VersionNouveautes>, vue: String?, actuelle: String): DecisionQuoiDeNeuf {
        if (vue.isNullOrBlank()) return DecisionQuoiDeNeuf.PremierLancement
        // A current version equal to or older than the seen one announces nothing.
        if (comparer(actuelle, vue) <= 0) return DecisionQuoiDeNeuf.Rien
        val versionsSautees = sautees(versions, vue, actuelle)
        val pointsAnnonces = points(versionsSautees)
        // Checks alone are enough to announce, even when no points remain.
        val manipulations = verifier(versionsSautees)
        return if (pointsAnnonces.isEmpty() && manipulations.isEmpty()) {
            DecisionQuoiDeNeuf.Rien
        } else {
            DecisionQuoiDeNeuf.Annoncer(versionsSautees, pointsAnnonces, manipulations)
        }
    }

    /** Les vérifications demandées par la version [actuelle]. */
    fun aVerifier(versions: List<VersionNouveautes>, actuelle: String): List<String> =
        verifier(versions.filter { comparer(it.version, actuelle) == 0 })

    /** Les points des versions publiées jusqu'à [actuelle] incluse. */
    fun recents(versions: List<VersionNouveautes>, actuelle: String, max: Int = POINTS_MAX): List<PointNouveaute> =
        points(versions.filter { comparer(it.version, actuelle) <= 0 }, max)

    /** Le travail que l'installée ne sait pas encore faire, par les versions plus récentes qu'elle. */
    fun aVenir(
        versions: List<VersionNouveautes>,
        installee: String,
        max: Int = POINTS_MISE_A_JOUR,
    ): List<PointNouveaute> =
        points(sautees(versions, installee, null), max)

    /**
     * Keeps the order of the given versions; a check named by several versions appears once.
     */
    fun verifier(versions: List<VersionNouveautes>): List<String> =
        versions.flatMap { it.verifier }.distinct()
}
