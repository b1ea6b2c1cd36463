package fr.talraria.aceradios.coeur

/**
 * Ce qui s'affiche dans le lecteur pendant et après une publicité.
 */
data class AffichageEnCours(
    val pub: Boolean = false,
    /** La clé du titre retenue à l'entrée en réclame, tenue pour périmée. */
    val perime: String? = null,
) {
    /**
     * Bascule l'état de réclame. À l'entrée, la clé courante (ou, à défaut,
     * l'ancienne) est retenue comme périmée ; à la sortie, elle est gardée.
     */
    fun surPub(actif: Boolean, cleCourante: String?): AffichageEnCours = when {
        // Repeating the current state changes nothing, so a second entry keeps the stale key.
        actif == pub -> this
        // With no current title at entry, the previous stale key is kept.
        actif -> AffichageEnCours(pub = true, perime = cleCourante ?: perime)
        else -> copy(pub = false)
    }

    /** Oublie la clé périmée dès qu'un autre titre arrive. */
    fun surTitre(cle: String?): AffichageEnCours = if (perime != null && cle != null && cle != perime) {
        copy(perime = null)
    } else {
        this
    }

    /** Le titre s'affiche hors réclame, s'il existe et n'est pas périmé. */
    fun titreVisible(cle: String?): Boolean = cle != null && !pub && cle != perime

    /** Les actions sur le titre sont éteintes pendant la réclame. */
    fun actionsTitre(): Boolean = !pub

    companion object {
        /** Libellé de la publicité. */
        const val LIBELLE_PUB = "Publicité"
    }
}
