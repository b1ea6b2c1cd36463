/*
 * Packages everything needed to build the station grid's content into one object that can serve as
 * a LazyGridScope block. The constructor only stores the values. When invoked on a grid scope, it
 * hands them all, together with that scope, to grilleStationsContenu, which emits the grid's
 * items.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.State
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.EtatCatalogue

class GrilleStationsContenu(
  private val correspondances: Map<String, String>,
  private val grille: VueGrille,
  private val telecommande: EtatTelecommande,
  private val catalogue: EtatCatalogue,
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
) : LazyGridScope.() -> Unit {
  override operator fun invoke(scope: LazyGridScope) {
    // The arguments are positional and must follow grilleStationsContenu's parameter order, so any
    // added or reordered field must be matched here. The receiver scope goes last.
    return grilleStationsContenu(correspondances, grille, telecommande, catalogue, favoris, cible, onOuvrir, onFavori, onLecture, nouvelles, affDelegate, localDelegate, maintenant, enCoursSiteDelegate, app, scope)
  }
}
