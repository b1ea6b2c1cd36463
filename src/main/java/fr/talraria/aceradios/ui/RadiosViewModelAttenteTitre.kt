package fr.talraria.aceradios.ui

import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.TitreCourant
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/** Attend le prochain titre émis (hors valeur courante) pour la station [id]. */
internal suspend fun attendreTitreStation(id: String): TitreCourant? =
    EtatLecture.titre.drop(1).first { it?.stationId == id }
