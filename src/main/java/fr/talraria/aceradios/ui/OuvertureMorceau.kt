package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable

/**
 * Ouverture du morceau courant : [ouvrir] lance la demande, [inconnu] indique
 * si le morceau n'est pas reconnu, et [Dialogue] compose le ou les dialogues
 * associés.
 */
class OuvertureMorceau(
    private val ouvrirFn: () -> Unit,
    val inconnu: Boolean,
    private val dialogue: @Composable () -> Unit,
) {
    /** Demande d'ouverture du morceau courant. */
    fun ouvrir() = ouvrirFn()

    /** Dialogue(s) à composer. */
    @Composable
    fun Dialogue() = dialogue()
}
