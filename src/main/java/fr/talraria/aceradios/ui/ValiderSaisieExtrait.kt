/*
 * Passes the current artist and title values to the app's extract recognition for one extract.
 */
package fr.talraria.aceradios.ui

import androidx.compose.runtime.MutableState
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.extraits.Extrait

/**
 * Envoie la saisie de l'auditeur (interprète et titre) à [ReconnaissanceExtraits.valider].
 */
private suspend fun validerSaisieExtrait(
    app: RadiosApp,
    extrait: Extrait,
    artiste: MutableState<String>,
    titre: MutableState<String>,
) {
    // Both values are read once here, so later edits to the states do not affect this call.
    app.reconnaissanceExtraits.valider(
        e = extrait,
        artiste = artiste.value,
        titre = titre.value,
    )
}
