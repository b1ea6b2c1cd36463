package fr.talraria.aceradios.coeur

import java.text.Normalizer

/**
 * Découpe un crédit d'artistes en un artiste principal et ses invités, pour bâtir une requête
 * de recherche et vérifier qu'un autre crédit les mentionne tous.
 *
 * Les comparaisons se font sur un texte appauvri (casse et accents absorbés, ponctuation
 * réduite à un espace).
 */
object ArtistesDiffuses {

    /** Nombre maximal d'artistes retenus par crédit. */
    const val MAX_ARTISTES = 4

    data class Decoupage(
        /** Le crédit tel qu'il était, seulement nettoyé de ses apostrophes et espaces. */
        val entier: String,
        /** Le premier crédité. */
        val principal: String,
        /** Les suivants, dans l'ordre, déjà débarrassés du « feat./avec/with ». */
        val invites: List<String>,
    )

    // Les apostrophes typographiques sont ramenées à l'apostrophe droite.
    private val APOSTROPHES = Regex("[\u2019\u2018\u02bc\u00b4`]")

    private val ESPACES = Regex("[\\s\\p{Z}]+")

    // Un « (feat. X) » ou « [with X] » encadré redevient une partie du crédit.
    private val FEAT_ENCADRE = Regex(
        "[\\s\\p{Z}]*[(\\[][\\s\\p{Z}]*((?:feat\\.?|ft\\.?|featuring|avec|with)[\\s\\p{Z}]+[^)\\]]*)[)\\]]",
        RegexOption.IGNORE_CASE,
    )

    // Séparateurs entre artistes : ponctuation, barre oblique, ou mots de liaison bordés
    // d'espaces.
    private val SEPARATEURS = Regex(
        "[\\s\\p{Z}]*(?:,|;|&|\\+)[\\s\\p{Z}]*" +
            "|[\\s\\p{Z}]+/[\\s\\p{Z}]*|[\\s\\p{Z}]*/[\\s\\p{Z}]+" +
            "|[\\s\\p{Z}]+(?:x|vs\\.?|feat\\.?|ft\\.?|featuring|avec|with|et)[\\s\\p{Z}]+",
        RegexOption.IGNORE_CASE,
    )

    private val GUILLEMETS = Regex("[\\\\\"]")

    // Marques diacritiques laissées par la décomposition NFKD.
    private val MARQUES = Regex("\\p{Mn}+")

    /** Nettoie un crédit sans le découper. */
    fun nettoyer(texte: String): String =
        APOSTROPHES.replace(texte, "'").split(ESPACES).filter { it.isNotEmpty() }.joinToString(" ")

    fun decouper(artiste: String): Decoupage {
        val propre = nettoyer(artiste)
        // The feat keyword is kept so SEPARATEURS splits on it: "A (feat. B)" becomes "A feat. B",
        // then A and B.
        val base = propre
            .replace(FEAT_ENCADRE) { " ${it.groupValues[1]}" }
        // Les doublons sont écartés sans tenir compte de la casse.
        val vus = mutableSetOf<String>()
        // A spaced "x", "et" or "with" also splits, so "A et B" yields two artists.
        val morceaux = base.split(SEPARATEURS)
            .map { it.trim() }
            .filter { it.isNotEmpty() && vus.add(it.lowercase()) }
            .take(MAX_ARTISTES)
        return Decoupage(
            entier = propre,
            principal = morceaux.firstOrNull().orEmpty(),
            invites = morceaux.drop(1),
        )
    }

    // Guillemets et antislashs deviennent des espaces pour ne pas casser la citation.
    private fun echapper(x: String): String = x.replace(GUILLEMETS, " ").trim()

    /**
     * La recherche, en une expression : l'artiste entier, OU le premier crédité avec chacun
     * de ses invités, OU le premier crédité seul — et le titre, entier, toujours.
     */
    fun requete(artiste: String, titre: String): String {
        val d = decouper(artiste)
        val laPiste = " AND recording:\"${echapper(titre)}\""
        if (d.invites.isEmpty()) {
            // Principal is empty when no piece survives splitting, as with a credit of only "&";
            // entier is used instead.
            val seul = d.principal.ifEmpty { d.entier }
            return "artist:\"${echapper(seul)}\"$laPiste"
        }
        val cosignes = (listOf(d.principal) + d.invites)
            .joinToString(" AND ") { "artist:\"${echapper(it)}\"" }
        // "A feat. B" gives (artist:"A feat. B" OR (artist:"A" AND artist:"B") OR artist:"A") AND
        // recording:"…".
        return "(artist:\"${echapper(d.entier)}\" OR ($cosignes) OR artist:\"${echapper(d.principal)}\")$laPiste"
    }

    /** Forme comparable : minuscules sans accents, et alphanumériques réduits à des mots. */
    private fun mots(texte: String): String =
        Normalizer.normalize(texte, Normalizer.Form.NFKD)
            .lowercase()
            .replace(MARQUES, "")
            .replace("œ", "oe")
            .replace("æ", "ae")
            .replace(PONCTUATION, " ")
            .trim()
            .split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * Applied after lowercasing and removing marks, so every remaining character outside a-z and
     * 0-9 separates words.
     */
    private val PONCTUATION = Regex("[^a-z0-9]+")

    /**
     * Le crédit mentionne-t-il chacun des artistes (principal et invités) comme mots entiers ?
     * Toujours faux quand le crédit découpé n'a pas d'invité.
     */
    fun contientTous(artiste: String, credit: String): Boolean {
        val d = decouper(artiste)
        if (d.invites.isEmpty()) return false
        // The surrounding spaces make contains(" $m ") match whole words only: "ab" is not found
        // in " abc ".
        val corpus = " ${mots(credit)} "
        // Blank when the credit has no letter or digit, so nothing can match.
        if (corpus.isBlank()) return false
        return (listOf(d.principal) + d.invites).all { nom ->
            mots(nom).let { m -> m.isNotEmpty() && corpus.contains(" $m ") }
        }
    }
}
