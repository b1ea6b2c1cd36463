package fr.talraria.aceradios.coeur

import java.time.Year

/**
 * Nettoyage des données avant qu'elles deviennent un titre.
 */
object Nettoyage {

    private val PUB = Regex("^(AD|pub|publicit[ée])$", RegexOption.IGNORE_CASE)
    private val IDENTIFIANT = Regex("""^\d+( - \d+)?$""")
    private val SUFFIXE_SKYROCK = Regex("""\s*§\d+\s*$""")
    /**
     * Java matches by code point, so a valid surrogate pair is not Cs; only lone surrogates are
     * removed. The zero-width joiner is kept so joined emoji sequences stay whole.
     */
    private val CONTROLES = Regex("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cs}&&[^\\u200D]]")
    private val ESPACES = Regex("\\s+")
    private val TOPIC = Regex("""^(.*?\S)\s*[-–—]\s*topic$""", RegexOption.IGNORE_CASE)

    /**
     * Nettoie un champ textuel quelconque (titre, artiste, émission, show…) : supprime les
     * caractères de contrôle et invisibles (sauf le ZWJ), réduit les espaces, trim,
     * normalise les apostrophes et limite la longueur à 200.
     */
    fun texte(t: String?): String {
        val qualifies = (t ?: "")
            .replace(CONTROLES, "")
            .replace(ESPACES, " ")
            .trim()
            .let(TitrePropre::apostrophes)
        // Trimmed again because the cut at 200 can end on a space.
        return (if (qualifies.length > 200) qualifies.substring(0, 200).trim() else qualifies)
    }

    fun estPub(t: String): Boolean = PUB.matches(t.trim())

    fun sansTopic(artiste: String): String = TOPIC.find(artiste.trim())?.groupValues?.get(1)?.trim() ?: artiste

    fun estIdentifiant(t: String): Boolean = IDENTIFIANT.matches(t.trim())

    fun sansSuffixe(t: String): String = t.replace(SUFFIXE_SKYROCK, "")

    /** Construit un titre propre, ou null si les données ne sont pas exploitables. */
    fun titre(
        artiste: String?,
        titre: String?,
        nomStation: String,
        debut: Long? = null,
        fin: Long? = null,
        pochette: String? = null,
    ): Titre? {
        val artiste = texte(sansSuffixe(artiste ?: ""))
        val titre = TitrePropre.sansAnneeFausse(texte(sansSuffixe(titre ?: "")), Year.now().value)

        if (titre.isEmpty() || estPub(titre)) return null
        if (artiste.isNotEmpty() && estPub(artiste)) return null
        // A bare number such as "123 - 456" is rejected only when no artist comes with it.
        if (estIdentifiant(titre) && artiste.isEmpty()) return null
        if (artiste.isNotEmpty() && estIdentifiant(artiste)) return null

        // Un titre ou un artiste qui n'est que le nom de la station est écarté.
        val station = Recherche.normaliser(nomStation)
        if (Recherche.normaliser(titre) == station) return null
        if (artiste.isNotEmpty() && Recherche.normaliser(artiste) == station) return null

        // Habillages techniques de la station.
        if (nomStation.isNotBlank() && NettoyageCommun.technique(artiste, titre, nomStation)) return null

        // Une fin antérieure au début ou plus d'une heure après est ignorée.
        val finPropre = if (debut != null && fin != null && (fin <= debut || fin - debut > 3_600)) null else fin
        return Titre(artiste, titre, debut, finPropre, urlHttpsSure(pochette))
    }
}
