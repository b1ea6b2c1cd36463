package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.reseau.LecteurNrjAudio

/**
 * Expose la fonction suspendue [LecteurNrjAudio.lire] comme une lambda `(String) -> Resultat`
 * liée au lecteur fourni.
 */
internal fun nrjAudioLire(lecteur: LecteurNrjAudio): suspend (String) -> LecteurNrjAudio.Resultat =
    lecteur::lire
