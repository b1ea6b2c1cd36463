package fr.talraria.aceradios.coeur.emissions

import kotlinx.serialization.json.JsonObject

/**
 * Les groupes d'émissions, avec les stations déclinées et les clés
 * refusées, à la version [version]. Chaque modification incrémente la version.
 */
data class EtatGroupes(
    val groupes: List<GroupeEmissions> = emptyList(),
    val declines: Set<String> = emptySet(),
    val refus: Set<String> = emptySet(),
    val version: Long = 0,
    /** Les clés du document qu'aucun décodeur ne connaît, gardées telles quelles. */
    val inconnus: JsonObject? = null,
) {
    /** Le groupe qui possède [emission], ou null. */
    fun groupeDe(emission: String): GroupeEmissions? =
        groupes.firstOrNull { it.contient(emission) }

    /**
     * L'écriture d'un groupe : il remplace celui de même id, ses membres
     * sortent des autres groupes — un membre, c'est une place, pas deux —,
     * les groupes devenus invalides disparaissent, puis il s'ajoute s'il
     * est valide.
     */
    fun avec(g: GroupeEmissions): EtatGroupes {
        // With A{x,y} and B{z}, writing C{y,z} leaves A{x} and an empty B, each kept only if still
        // valide; C goes last.
        val mis = groupes
            .filter { it.id != g.id }
            .map { x -> x.copy(membres = x.membres.filter { it !in g.membres }) }
            .filter { it.valide }
        // An invalid g is not added, yet its members still leave other groups and the version
        // rises.
        return copy(groupes = if (g.valide) mis + g else mis, version = version + 1)
    }

    fun sans(id: String): EtatGroupes =
        copy(groupes = groupes.filter { it.id != id }, version = version + 1)

    /** L'émission sort de son groupe ; les groupes devenus invalides disparaissent. */
    fun sansEmission(emission: String): EtatGroupes =
        if (groupeDe(emission) == null) this else copy(
            groupes = groupes.map { it.sans(emission) }.filter { it.valide },
            version = version + 1,
        )

    /**
     * The version rises even when the set is unchanged, as when adding an already refused key.
     */
    fun avecRefus(cle: String): EtatGroupes = copy(refus = refus + cle, version = version + 1)
    fun sansRefus(cle: String): EtatGroupes = copy(refus = refus - cle, version = version + 1)
    fun avecDecline(station: String): EtatGroupes = copy(declines = declines + station, version = version + 1)
}
