package fr.talraria.aceradios.coeur.emissions

import kotlinx.serialization.json.JsonObject

/**
 * Un groupe d’émissions : il garde son identité, son nom, ses membres et son mode.
 *
 * Ne se définit QUE par les ÉMISSIONS qui le composent (leurs identifiants), jamais par leurs
 * épisodes.
 */
data class GroupeEmissions(
    val id: String,
    val nom: String,
    val membres: List<String>,
    val mode: ModeGroupe = ModeGroupe.DERNIER,
    /** Tout ce qu’on ne comprend pas dans le fichier. */
    val inconnus: JsonObject? = null,
) {
    fun contient(emission: String) = emission in membres

    /**
     * copy keeps id, nom, mode and inconnus. List minus removes only the first occurrence, and the
     * result may no longer be valide.
     */
    fun sans(emission: String) = copy(membres = membres - emission)

    /** Il faut au moins deux émissions pour que le groupement fasse quoi que ce soit. */
    val valide get() = membres.size >= 2
}
