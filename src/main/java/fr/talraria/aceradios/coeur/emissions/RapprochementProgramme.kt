package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.Recherche
import kotlin.math.abs

/**
 * Rapprochement d'un titre de programme avec une émission du catalogue de la même station
 * [trouver].
 *
 * Les mots sont comparés après normalisation. Une égalité exacte l'emporte ; sinon l'un des
 * deux doit contenir l'autre, avec au moins deux mots dans le plus court. Parmi les candidats,
 * on garde celui dont le nombre de mots s'écarte le moins du titre (le premier à écart égal).
 */
object RapprochementProgramme {

    /** Articles retirés en tête de l'étiquette. */
    private val ARTICLES = setOf("le", "la", "les", "l", "un", "une", "des", "du", "de", "d")

    /** Mots qui séparent l'étiquette de sa garniture (animateur, invité) : ce qui suit la
     * première liaison est retiré, sauf si elle ouvre le titre. */
    private val LIAISONS = setOf("avec", "par", "presente", "presentee", "anime", "animee")

    /** Les mots qu'on compare : normalisés, sans « et », sans la suite de mots de [animateur]
     * si elle y figure, coupés à la première liaison et sans articles de tête. */
    internal fun mots(nom: String, animateur: String? = null): List<String> {
        val norm = Recherche.normaliser(nom).split(' ').filter { it.isNotEmpty() && it != "et" }
        val anim = animateur?.let { Recherche.normaliser(it).split(' ').filter(String::isNotEmpty) }.orEmpty()
        val base = if (anim.isNotEmpty()) retirer(norm, anim) else norm
        val iLiaison = base.indexOfFirst { it in LIAISONS }
        // An index of 0 keeps a title that opens with a liaison, and −1 means there is none.
        val sansQueue = if (iLiaison > 0) base.subList(0, iLiaison) else base
        // Articles are stripped after the cut, and dropWhile removes several in a row, such as "de
        // la".
        return sansQueue.dropWhile { it in ARTICLES }
    }

    private fun retirer(m: List<String>, a: List<String>): List<String> {
        val i = m.size - a.size
        if (i < 0) return m

        // Only the first contiguous occurrence of the host's words is removed.
        val at = (0..i).firstOrNull { m.subList(it, it + a.size) == a } ?: return m
        return m.subList(0, at) + m.subList(at + a.size, m.size)
    }

    /**
     * An empty petit never matches. A petit longer than grand gives an empty range, so the result
     * is false.
     */
    private fun contient(grand: List<String>, petit: List<String>): Boolean =
        petit.isNotEmpty() && (0..grand.size - petit.size).any { grand.subList(it, it + petit.size) == petit }

    fun trouver(
        catalogue: List<Emission>,
        stationId: String,
        titre: String,
        animateur: String? = null,
    ): Emission? {
        val m = mots(titre, animateur)
        // A title with no words left matches nothing.
        if (m.isEmpty()) return null

        var meilleure: Emission? = null

        var score = Int.MAX_VALUE

        for (e in catalogue) {
            if (e.station != stationId) continue

            // The same host is removed from catalogue names so both sides are compared alike.
            val em = mots(e.nom, animateur)
            // Égalité exacte : écart nul.
            val ecart = when {
                // Equality is tested before the size rule, so one-word names can match only
                // exactly.
                em == m -> 0
                // Un seul mot dans le plus court des deux ne suffit pas ; sinon l'un doit contenir l'autre.
                minOf(em.size, m.size) < 2 || (!contient(em, m) && !contient(m, em)) -> continue
                else -> abs(em.size - m.size)
            }
            // The strict < keeps the earliest candidate at equal gap. For a title [a, b, c], a
            // name [a, b] scores 1.
            if (ecart < score) {
                meilleure = e
                score = ecart
            }
        }

        return meilleure
    }
}
