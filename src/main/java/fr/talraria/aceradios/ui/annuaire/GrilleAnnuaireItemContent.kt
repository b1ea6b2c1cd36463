/*
 * Supplies the content of each item in a lazy grid of directory cards. For an index, it takes the
 * card from items and asks grilleAnnuaireChoisi for the station to show. It then derives the
 * playing, thrift and favourite flags and passes them, with four remembered click actions, to
 * TuileAnnuaire. The choix map is handed to both the catalogue action and the choice action.
 */
package fr.talraria.aceradios.ui.annuaire

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import fr.talraria.aceradios.coeur.CarteAnnuaire
import fr.talraria.aceradios.coeur.StationIcecast
import fr.talraria.aceradios.ui.EtatTelecommande

/**
 * Implements the composable item-lambda type, so the grid calls invoke with its item scope and the
 * index; the scope itself is never read.
 */
private class GrilleAnnuaireItemContent(
    private val items: List<CarteAnnuaire>,
    private val lecture: EtatTelecommande,
    private val ids: Set<Long>,
    private val economeDelegate: State<Boolean>,
    private val catalogueDelegate: State<Map<Long, StationIcecast>>,
    private val ouvrirDuCatalogue: (CarteAnnuaire) -> Unit,
    private val vm: fr.talraria.aceradios.ui.annuaire.AnnuaireViewModel,
    private val favoris: Set<String>,
    private val ecouter: (StationIcecast) -> Unit,
    private val choix: SnapshotStateMap<CarteAnnuaire, StationIcecast>,
    private val ouverteDelegate: MutableState<Boolean?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, otherwise the list lookup throws.
        val carte = items[index]
        val station =
            grilleAnnuaireChoisi(choix, lecture, ids, economeDelegate, carte)
        // La carte est en lecture si l'un de ses flux correspond à la station jouée.
        val enLecture = lecture.stationId != null &&
            carte.flux.any { grilleAnnuaireIdDe(ids, it) == lecture.stationId }
        val econome = grilleAnnuaireEconome(economeDelegate)
        val favori = grilleAnnuaireFavori(favoris, ids, carte)
        val joue = lecture.joue
        // Rebuilt only when one of these keys changes; choix and ouverteDelegate are not keys, so
        // the action keeps the instances it captured when created.
        val onCatalogue = remember(
            lecture,
            ids,
            economeDelegate,
            catalogueDelegate,
            ouvrirDuCatalogue,
            carte,
        ) {
            GrilleAnnuaireCatalogueAction(
                carte,
                ouvrirDuCatalogue,
                choix,
                lecture,
                ids,
                economeDelegate,
                catalogueDelegate,
                ouverteDelegate,
            )
        }
        // Keyed on station too, so a newly resolved station yields a new favourites action.
        val onFavoris = remember(
            vm,
            carte,
            station,
            favoris,
            ids,
        ) {
            GrilleAnnuaireFavorisAction(
                vm,
                carte,
                station,
                favoris,
                ids,
            )
        }
        val onEcouter = remember(ecouter, vm, station) {
            GrilleAnnuaireEcouterAction(ecouter, vm, station)
        }
        // Keyed on carte alone, so the action is reused while this index shows the same card.
        val onChoix = remember(carte) {
            GrilleAnnuaireChoixAction(choix, carte)
        }
        // joue carries the shared playing flag, while enLecture tells whether this particular card
        // is the one being played.
        TuileAnnuaire(
            carte = carte,
            station = station,
            econome = econome,
            favori = favori,
            enLecture = enLecture,
            joue = joue,
            onCatalogue = onCatalogue,
            onFavoris = onFavoris,
            onEcouter = onEcouter,
            onChoix = onChoix,
        )
    }
}
