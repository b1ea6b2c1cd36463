package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.emissions.Blocage
import fr.talraria.aceradios.coeur.emissions.Episode

/** État des replays demandés pour l'ensemble des émissions actuellement exposées. */
data class ReplaysJour(
    val chargement: Boolean,
    val parEmission: Map<String, List<Episode>>,
    val blocages: Map<String, Blocage> = emptyMap(),
)
