package fr.talraria.aceradios.coeur

/** Le catalogue de stations. */
data class Catalogue(
    val genereLe: String?,
    val groupes: Map<String, String>,
    val stations: List<Station>,
    /**
     * `true` quand ce catalogue vient de l'API stations plutôt que d'un catalogue
     * statique. Faux par défaut.
     */
    val api: Boolean = false,
    /**
     * Table d'alias des identifiants de station. Vide par défaut.
     */
    val alias: Map<String, String> = emptyMap(),
) {
    /**
     * Returns the first station with this exact id, or null. The alias table is not consulted
     * here.
     */
    fun station(id: String): Station? = stations.firstOrNull { it.id == id }

    /** La station d'un identifiant, ancien (alias) ou actuel ; null si inconnue. */
    fun stationParId(id: String): Station? = station(alias[id] ?: id) ?: station(id)

    /**
     * Falls back to the raw group key when it has no label.
     */
    fun libelleGroupe(g: String): String = groupes[g] ?: g
}
