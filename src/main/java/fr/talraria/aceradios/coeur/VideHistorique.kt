package fr.talraria.aceradios.coeur

/**
 * Le vide titré du panneau historique : le message, la période [cible]
 * proposée et le [libelleBouton] qui y mène.
 */
data class VideHistorique(
    val message: String,
    val cible: PeriodeHistorique,
    val libelleBouton: String,
)
