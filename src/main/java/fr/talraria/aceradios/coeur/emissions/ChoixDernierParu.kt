package fr.talraria.aceradios.coeur.emissions

/** Le dernier paru non écouté retenu par [LancementTuile.dernierParuNonEcoute] : le service et l'épisode. */
data class ChoixDernierParu(val emission: String, val episode: Episode)
