package fr.talraria.aceradios.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * État partagé de l'option « Écran allumé ».
 */
internal object EcranAllumeEtat {
    /**
     * Starts false; as an object, this one flow is shared by every collector.
     */
    val actif = MutableStateFlow(false)
}
