package fr.talraria.aceradios.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État de sélection partagé, avec ses actions de lot.
 */
class HoteSelection {
    var selection: Selection<*>? by mutableStateOf(null)
        internal set

    /**
     * The default is a no-op, so calling it before any screen sets a handler does nothing.
     */
    internal var toutCocher: () -> Unit by mutableStateOf({})

    internal var principale: ActionLot? by mutableStateOf(null)

    /** Actions de lot autres que la principale. */
    internal var autres: List<ActionLot> by mutableStateOf(emptyList())
}
