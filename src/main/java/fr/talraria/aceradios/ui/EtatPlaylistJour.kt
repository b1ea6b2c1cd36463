package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.grilles.LignePrecedente

/**
 * État de l'écran de la playlist d'un jour.
 */
data class EtatPlaylistJour(
    val jour: java.time.LocalDate,
    val aujourdhui: java.time.LocalDate,
    /** Les jours proposés à la consultation. */
    val jours: List<java.time.LocalDate>,
    val lignes: List<LignePrecedente>,
    /** Les trous relevés dans la playlist du jour. */
    val trous: List<PlaylistJour.Trou>,
    /** Le jour est complet. */
    val complet: Boolean
)
