package fr.talraria.aceradios.coeur

/** Libellés de l'écran Morceau. */
object Libelles {
    /** Bouton « Obtenir ». */
    const val OBTENIR_BOUTON = "↓ Obtenir"

    /** Bouton « Chez moi ». */
    const val CHEZ_MOI_BOUTON = "▶ Chez moi"

    /**
     * Section for the local provider; same wording as LibellesMorceau.LOCAL.
     */
    const val SUR_LE_TELEPHONE = "Sur le téléphone"

    /** Section de l'action secondaire de reconnaissance. */
    const val RECONNAITRE = "Reconnaître"

    /** « Reconnaître avec … » — le service à l'emploi, dit tel quel. */
    fun reconnaitreAvec(service: String): String = "Reconnaître avec $service"

    /** Action secondaire : titre technique. */
    const val TITRE_TECHNIQUE_MENU = "Titre technique…"

    /** Action secondaire : lier un lien de morceau. */
    const val LIER_UN_LIEN = "Lier ce lien de morceau"

    /** En-tête des informations. */
    const val INFORMATIONS = "Informations"
}
