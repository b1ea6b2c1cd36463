/*
 * Builds the composable content for each grid index. It reads the station at that position and
 * draws its tile through grilleStationsTuile, passing on the catalogue, playback and view states,
 * favourites, callbacks and the delegated State values held here.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.EtatCatalogue

class GrilleStationsContenuItems(
  private val items: List<Station>,
  private val lecture: EtatTelecommande,
  private val vue: VueGrille,
  private val etat: EtatCatalogue,
  private val favoris: Set<String>,
  private val cible: String,
  private val onOuvrir: (Station) -> Unit,
  private val onFavori: (Station) -> Unit,
  private val onLecture: (Station) -> Unit,
  private val nouvelles: Set<String>,
  private val affDelegate: State<String>,
  private val localDelegate: State<String?>,
  private val maintenant: Long,
  private val enCoursSiteDelegate: State<Map<String, GermeEcoute?>>,
  private val app: RadiosApp,
) : @Composable LazyGridItemScope.(Int) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // index comes from the grid and must be a valid position in items, since a List index outside
    // 0 until size throws; the grid's item count must therefore be taken from this same list.
    val station = items[index]
    // The shared values go first in the tile's parameter order, then the station and a final null
    // argument, so a change to grilleStationsTuile's signature must be mirrored here.
    grilleStationsTuile(
      lecture,
      vue,
      etat,
      favoris,
      cible,
      onOuvrir,
      onFavori,
      onLecture,
      nouvelles,
      affDelegate,
      localDelegate,
      maintenant,
      enCoursSiteDelegate,
      app,
      station,
      null,
    )
  }
}
