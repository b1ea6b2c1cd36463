package fr.talraria.aceradios.maj

import fr.talraria.aceradios.coeur.Proposition

/** État de la mise à jour. */
data class EtatMiseAJour(
    val proposition: Proposition = Proposition(null, false),
    val etape: Etape = Etape.Repos,
    val message: String? = null,
    val actif: Boolean = true
)
