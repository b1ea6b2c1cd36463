package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.ApiTitres
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre

/**
 * Cherche la pochette d'un titre d'une radio fg via [chercherPochetteFg].
 */
internal suspend fun SuiviTitres.boucleMetasFg(
    station: Station, titre: Titre, fg: ApiTitres.RadioFg,
) {
    // Nothing here catches failures of the lookup; they reach the caller.
    chercherPochetteFg(station, titre, fg)
}
