package fr.talraria.aceradios.ui.emissions

import fr.talraria.aceradios.coeur.emissions.RepereInstant

/**
 * Ce qu'il faut pour montrer, et pour partager, un instant : la position dans
 * le fichier, le repère calculé, les durées connues, ET le lien déjà fabriqué.
 */
data class InstantCourant(
    val emission: String,
    val episode: String,
    val titre: String,
    /** Où on en est dans le FICHIER, ms. */
    val positionMs: Long,
    /** Le même instant, exprimé en repère. */
    val repere: RepereInstant,
    /** Durée du fichier, si connue. */
    val fichierMs: Long?,
    /** Durée annoncée de l'épisode, si on la connaît. */
    val annonceeMs: Long?,
    /** Le lien à partager ; null si l'épisode n'en porte pas (cf. [InstantPartage.cleDeLien]). */
    val lien: String?,
)
