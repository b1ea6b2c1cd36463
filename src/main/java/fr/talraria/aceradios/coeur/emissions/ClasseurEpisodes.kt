/*
 * Decides whether to keep or reject an episode under its programme's rules. It checks type, then
 * duration, then excluded title words, then required title words, and stops at the first failure.
 * normaliser is used on both the rules and the episode, so comparisons ignore case, accents and
 * extra spaces.
 */
package fr.talraria.aceradios.coeur.emissions

import java.text.Normalizer
import java.util.Locale

/** Tri des épisodes selon les [ReglesEpisodes] de l'émission. */
object ClasseurEpisodes {
    /**
     * Matches the combining marks that NFD splits off accented letters.
     */
    private val ACCENTS = Regex("\\p{M}+")

    /** Minuscules sans accents ni espaces superflus : « Pubs – Été » donne « pubs – ete ». */
    fun normaliser(texte: String): String =
        Normalizer.normalize(texte, Normalizer.Form.NFD).replace(ACCENTS, "")
            .lowercase(Locale.ROOT).replace('’', '\'').trim().replace(Regex("\\s+"), " ")

    /**
     * Gardé ou écarté, avec la raison « règle:valeur » : type non retenu, durée hors bornes, mot
     * exclu dans le titre, ou mot exigé absent. Une valeur inconnue (type, durée) ne fait pas écarter.
     */
    fun classer(e: Episode, regles: ReglesEpisodes): Verdict {
        val type = e.type?.let(::normaliser)
        // An empty list of types accepts every type, and an episode with no type always passes
        // this check.
        if (type != null && regles.types.isNotEmpty() && regles.types.none { normaliser(it) == type }) {
            return Verdict(false, "type:$type")
        }
        val duree = e.dureeS
        // Example: with dureeMinS 60, a 45 s episode gives "court:45".
        if (duree != null && duree < regles.dureeMinS) return Verdict(false, "court:$duree")
        if (duree != null && regles.dureeMaxS != null && duree > regles.dureeMaxS) return Verdict(false, "long:$duree")
        val titre = normaliser(e.titre)
        // The reason quotes the excluded word as it is written in the rules, not in normalised
        // form.
        regles.titreExclut.firstOrNull { titre.contains(normaliser(it)) }?.let { return Verdict(false, "exclu:$it") }
        if (regles.titreExige.isNotEmpty() && regles.titreExige.none { titre.contains(normaliser(it)) }) {
            // One matching required word is enough. The reason names only the first required word,
            // even when there are several.
            return Verdict(false, "exige:${regles.titreExige.first()}")
        }
        return Verdict(true, "")
    }
}
