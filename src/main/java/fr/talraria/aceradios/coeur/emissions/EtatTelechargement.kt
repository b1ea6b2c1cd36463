package fr.talraria.aceradios.coeur.emissions

/** Où en est le téléchargement d'un épisode. */
sealed interface EtatTelechargement {
    /** [recus] octets sur [total] (0 ou moins : taille inconnue). */
    data class EnCours(val recus: Long, val total: Long) : EtatTelechargement

    /** Échec après [tentatives] essais ; [prochainEssaiS] null : plus d'essai. */
    data class Echec(val tentatives: Int, val prochainEssaiS: Int?) : EtatTelechargement

    data object Pret : EtatTelechargement
}
