package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.reseau.LectureEnFlux

/**
 * Lit le flux à [url] avec les en-têtes de lecture de [LecteurFlux], dans la limite
 * de 12 Mio. [carrier] reçoit le texte lu et décide de la suite de la lecture.
 */
internal object LectureDescriptionFlux {
    /**
     * Operator invoke lets callers write LectureDescriptionFlux(url, carrier); the limit is 12 *
     * 1024 * 1024 = 12,582,912 bytes.
     */
    suspend operator fun invoke(
        url: String,
        carrier: (String) -> Boolean,
    ): LectureEnFlux.Resultat =
        LectureEnFlux.lire(
            url,
            LecteurFlux.entetesLecture(),
            12 * 1024 * 1024,
            carrier,
        )
}
