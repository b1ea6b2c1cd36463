/*
 * Renders one row of a paged history list in Compose, choosing by row type between a day header, a
 * single local play entry, or a block of official titles for the station selected in the filter.
 * Rows are read by index from LazyPagingItems. Each entry becomes a LigneHistorique whose like
 * action calls the view model's basculerAime with a Station from the catalogue, or a placeholder
 * built from the station id when the catalogue is absent or lacks that station. Opening a station
 * passes its id to the ouvrirStation callback.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.paging.compose.LazyPagingItems
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.FiltreHistorique
import fr.talraria.aceradios.coeur.JoursHistorique
import fr.talraria.aceradios.coeur.LigneEcranHistorique
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.TitreLocal
import java.time.LocalDate

/**
 * Rend un élément du flux affiché par [EcranHistorique] : séparateur de jour, titre local
 * ou liste des titres officiels de la station filtrée.
 */
internal class EcranHistoriqueItem(
    private val lignes: LazyPagingItems<LigneEcranHistorique>,
    private val catalogue: Catalogue?,
    private val clesAimees: Set<String>,
    private val modele: RadiosViewModel,
    private val ouvrirStation: (String) -> Unit,
    private val filtre: State<FiltreHistorique>,
) {
    /**
     * Called as the item content of a lazy list; the scope is accepted but not used, and index is
     * expected to fall within lignes.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        when (val ligne = lignes[index]) {
            is LigneEcranHistorique.Jour -> EnTeteJour(ligne.libelle)
            is LigneEcranHistorique.Element<*> -> {
                // Element is generic, so its value is cast to TitreLocal; any other value type
                // would throw a ClassCastException here.
                val local = ligne.valeur as TitreLocal
                val station = catalogue?.station(local.station)
                val nomStation = station?.nom ?: local.station
                val estAime = Normalisation.cleAime(local.artiste, local.titre) in clesAimees
                // Remembered per view model, entry and catalogue so recompositions reuse the same
                // lambda; the station is looked up again when the like is toggled, falling back to
                // a Station whose first two fields are both the raw id and whose third is empty.
                val posterAime = remember(modele, local, catalogue) {
                    {
                        modele.basculerAime(
                            local.artiste,
                            local.titre,
                            catalogue?.station(local.station) ?: Station(local.station, local.station, ""),
                            local.pochette,
                        )
                    }
                }
                // Keyed on the callback and entry so the lambda is rebuilt only when one of them
                // changes.
                val ouvrir = remember(ouvrirStation, local) { { ouvrirStation(local.station) } }
                LigneHistorique(
                    artiste = local.artiste,
                    titre = local.titre,
                    station = local.station,
                    nomStation = nomStation,
                    debut = local.debut,
                    pochette = local.pochette,
                    methode = local.methode,
                    origine = local.origine,
                    estAime = estAime,
                    onAimer = posterAime,
                    onOuvrirStation = ouvrir,
                )
            }
            is LigneEcranHistorique.Officiels -> {
                // Official titles carry no station of their own, so the filtered station is used
                // for all of them; with no station filtered, the empty string serves as both id
                // and displayed name.
                val station = filtre.value.station ?: ""
                Column {
                    ligne.lignes.forEachIndexed { i, lig ->
                        if (i > 0) {
                            // A day header is inserted between two consecutive titles when
                            // separateur returns non-null for the previous and current start,
                            // judged against today's date; the first title in the block never gets
                            // one here.
                            val separateur = JoursHistorique.separateur(
                                ligne.lignes[i - 1].debut, lig.debut, LocalDate.now(),
                            )
                            if (separateur != null) EnTeteJour(separateur.libelle)
                        }
                        val nomStation = catalogue?.station(station)?.nom ?: station
                        // A missing start time is shown as 0 milliseconds.
                        val debutMs = (lig.debut ?: 0L).toLong()
                        val estAime = Normalisation.cleAime(lig.artiste, lig.titre) in clesAimees
                        // Keyed on the title and station as well as the model and catalogue, so
                        // each title in the block keeps its own like lambda.
                        val posterAime = remember(modele, lig, catalogue, station) {
                            {
                                modele.basculerAime(
                                    lig.artiste, lig.titre, catalogue?.station(station) ?: Station(station, station, ""), lig.pochette,
                                )
                            }
                        }
                        // Keyed only on the callback and station, since opening the station does
                        // not depend on which title was tapped.
                        val ouvrir = remember(ouvrirStation, station) { { ouvrirStation(station) } }
                        LigneHistorique(
                            artiste = lig.artiste,
                            titre = lig.titre,
                            station = station,
                            nomStation = nomStation,
                            debut = debutMs,
                            pochette = lig.pochette,
                            methode = "officiel",
                            origine = "station",
                            estAime = estAime,
                            onAimer = posterAime,
                            onOuvrirStation = ouvrir,
                        )
                    }
                }
            }
            // Élément pas encore chargé par la pagination : rien à afficher.
            null -> {}
        }
    }

}
