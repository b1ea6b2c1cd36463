package fr.talraria.aceradios.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * La demande d'informations en cours, affichée par [HoteInformations] tant qu'elle n'est pas `null`.
 */
object Informations {
    val demande = MutableStateFlow<DemandeInfos?>(null)

    /** Ouvre la page « Informations » sur [d]. */
    fun ouvrir(d: DemandeInfos) {
        demande.value = d
    }
}
