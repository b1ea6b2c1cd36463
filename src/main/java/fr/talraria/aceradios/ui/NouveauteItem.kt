/*
 * Renders one grid cell for a changed station as a CarteChangement, choosing caption, logo and
 * callbacks from onglet and from the catalogue entry for that station. Listening and favourite
 * toggling are offered only when onglet is 0 and the catalogue has the station; otherwise both
 * callbacks are null. Remembering the callbacks keeps them stable across recompositions while
 * their keys stay equal.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import fr.talraria.aceradios.coeur.NouveautesCatalogue
import fr.talraria.aceradios.coeur.StationChangee

@Composable
internal fun LazyGridItemScope.NouveauteItem(
    index: Int,
    items: List<Any>,
    revenues: Set<Rid>,
    telecommande: Telecommande,
    ouvrirLecture: () -> Unit,
    modele: RadiosViewModel,
    etat: State<EtatCatalogue>,
    onglet: MutableIntState,
    disparusFav: State<DisparusAFavoris?>,
    favoris: State<Favoris>,
) {
    // The cast throws ClassCastException if the item at index is not a StationChangee, so callers
    // must place only those here.
    val s = items[index] as StationChangee
    val catalogue = etat.value.catalogue
    // Null when catalogue is null or has no entry for this id, which also disables both callbacks
    // below.
    val station = catalogue?.station(s.id)
    // Sans logo propre, la carte reprend celui de la station du catalogue.
    val avecLogo = s.copy(logo = s.logo.ifEmpty { station?.logo ?: "" })
    CarteChangement(
        avecLogo,
        grille = etat.value.catalogue?.libelleGroupe(s.groupe) ?: s.groupe,
        action =
        if (onglet.intValue == 1) {
            // Une disparue indique aussi si elle était en favori.
            "disparue le ${date(s.le)}" +
                if (NouveautesCatalogue.etaitFavori(s.id, disparusFav.value, favoris.value)) {
                    " · était dans vos favoris"
                } else {
                    ""
                }
        } else {
            // Any onglet other than 1 lands here; an id found in revenues reads as "revenue le …",
            // otherwise as "ajoutée le …".
            val revenue = s.id in revenues
            "${if (revenue) "revenue" else "ajoutée"} le ${date(s.le)}"
        },
        estFavori = s.id in favoris.value,
        onEcouter =
        if (onglet.intValue == 0 && station != null) {
            remember(telecommande, station, ouvrirLecture) {
                EcouterEtOuvrir(telecommande, station, ouvrirLecture)
            }
        } else {
            null
        },
        onBasculerFavori = if (onglet.intValue == 0 && station != null) {
            remember(modele, s) { BasculerFavori(modele, s) }
        } else {
            null
        },
    )
}
