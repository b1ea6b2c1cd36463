/*
 * Renders one cell of the station grid. The grid state and callbacks are captured once in the
 * constructor and shared by every cell. Each call takes the found entry at the requested index and
 * passes it, with that shared state, to tuile. The items list must be the one whose indices the
 * grid asks for.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.Trouvee
import fr.talraria.aceradios.donnees.EtatCatalogue

/**
 * Contenu d'un élément de la grille : la tuile de la station trouvée.
 */
internal class GrilleItemContent(
    private val items: List<Trouvee>,
    private val lecture: EtatTelecommande,
    private val vue: VueGrille,
    private val etat: EtatCatalogue,
    private val favoris: Set<Uuid>,
    private val cible: String?,
    private val onOuvrir: (Station) -> Unit,
    private val onFavori: (Station) -> Unit,
    private val onLecture: (Station) -> Unit,
    private val nouvelles: Set<Uuid>,
    private val aff: State<Affichage?>,
    private val local: State<Affichage?>,
    private val maintenant: Long,
    private val enCoursSite: State<Map<String, String?>>,
    private val app: RadiosApp,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the grid's item count must
        // equal items.size.
        val trouvee = items[index]
        // Only the entry's station and diffusion change from cell to cell.
        tuile(
            lecture, vue, etat,
            favoris, cible, onOuvrir,
            onFavori, onLecture,
            nouvelles, aff, local, maintenant, enCoursSite,
            app, trouvee.station, trouvee.diffusion,
        )
    }
}
