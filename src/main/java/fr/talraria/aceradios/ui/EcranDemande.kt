package fr.talraria.aceradios.ui

/**
 * Traduit une demande d'écran reçue de l'extérieur en demande de navigation.
 */
internal object EcranDemande {
    /** Valeur de [demande] qui ouvre l'écran de lecture. */
    const val ECRAN_LECTURE = "lecture"

    /**
     * [ecran] égal à [ECRAN_LECTURE] remplace la pile par l'écran de lecture ; sinon un
     * [ficheEmission] non vide ouvre la fiche de cette émission. `null` si ni l'un ni l'autre.
     */
    fun demande(ecran: String?, ficheEmission: String?): Navigation.Demande? = when {
        // Checked first, so a lecture request wins even when ficheEmission is also set.
        ecran == ECRAN_LECTURE ->
            Navigation.Demande.Remplacer(listOf(Destination.de(Ecran.LECTURE)))
        // A null or blank fiche gives null instead of opening an empty fiche.
        !ficheEmission.isNullOrBlank() -> Navigation.Demande.Ouvrir(Destination.ficheEmission(ficheEmission))
        else -> null
    }
}
