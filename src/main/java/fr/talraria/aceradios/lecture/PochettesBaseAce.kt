package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.donnees.DepotBaseAce

/**
 * Source pochette « base acé » : url de la pochette connue du dépôt, via [DepotBaseAce.pochette].
 */
class PochettesBaseAce(private val depot: DepotBaseAce) : SourcePochette {
    override val nom = "base acé"
    /**
     * Null when the depot holds no cover for this artist and title.
     */
    override suspend fun chercher(artiste: String, titre: String): String? =
        depot.pochette(artiste, titre)?.url
}
