/*
 * Screen states published by the chart view model: loading, a ready response, or a failure
 * message.
 */
package fr.talraria.aceradios.ui.classement

import fr.talraria.aceradios.coeur.ReponseClassement

/** État de l'écran classement. */
sealed interface EtatClassement {
    data object Chargement : EtatClassement
    data class Pret(val reponse: ReponseClassement) : EtatClassement
    data class Echec(val message: String) : EtatClassement
}
