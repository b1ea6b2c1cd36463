/*
 * Holds the sixteen values that one slot of the station grid screen needs, including the grid
 * scroll state, the active flag, a label, two counts and the selection and action callbacks. It
 * can be used as a (Composer, Int) function, and invoking it hands all of them to
 * grilleStationsSlot2.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.EtatCatalogue

class GrilleStationsSlot2(
  private val catalogue: EtatCatalogue,
  private val grille: VueGrille,
  private val favoris: Set<String>,
  private val telecommande: EtatTelecommande,
  private val actif: Boolean,
  private val etatListe: LazyGridState,
  private val cible: String,
  private val onOuvrir: (Station) -> Unit,
  private val onFavori: (Station) -> Unit,
  private val onLecture: (Station) -> Unit,
  private val onSelection: (Station) -> Unit,
  private val action1: () -> Unit,
  private val action2: () -> Unit,
  private val libelle: String,
  private val nombre1: Int,
  private val nombre2: Int,
) : (Composer, Int) -> Unit {
  override operator fun invoke(composer: Composer, changed: Int) {
    // The Composer and the changed flags are passed through as received, after the captured values
    // and in the target's parameter order.
    return grilleStationsSlot2(catalogue, grille, favoris, telecommande, actif, etatListe, cible, onOuvrir, onFavori, onLecture, onSelection, action1, action2, libelle, nombre1, nombre2, composer, changed)
  }
}
