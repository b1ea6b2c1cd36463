/*
 * Holds a label with a list of CaseMur entries, StationMur values keyed by string, and an optional
 * LiensPersonne.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.CaseMur
import fr.talraria.aceradios.coeur.LiensPersonne
import fr.talraria.aceradios.coeur.StationMur

/**
 * As a data class, equality and copy cover all four fields, and personne may be null.
 */
internal data class ListeAutres(
    val libelle: String,
    val surNosRadios: List<CaseMur>,
    val stations: Map<String, StationMur>,
    val personne: LiensPersonne?,
)
