/*
 * Maps each displayed title to a Titre and imports the list for station id; runCatching catches
 * anything thrown and does not rethrow it.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.Titre

internal suspend fun RadiosViewModel.importerFiche(id: String, affiches: List<ApiSite.TitreAffiche>) {
        runCatching {
            app.local.importerSite(id, affiches.map {
                // The start instant becomes epoch seconds, or null when it is absent.
                Titre(it.artiste, it.titre, it.debut?.epochSecond, pochette = it.pochette)
            })
        }
    }
