/*
 * Declares the storage operations for tracks: inserting, querying by start time or station,
 * counting, updating covers, and renaming or removing stations. migrerAlias is the only method
 * with a body, built from three abstract operations per alias entry, so implementations supply
 * everything else. page returns a Paging library source, while compteEntendu and pageEntendu take
 * the same filters, the second adding sort, limit and offset.
 */
package fr.talraria.aceradios.donnees

import androidx.paging.PagingSource
import fr.talraria.aceradios.coeur.RequetesEntendu

interface TitresDao {

    fun ajouter(t: TitreLocal): Long

    fun ajouterTous(l: List<TitreLocal>)

    fun depuis(depuis: Long, limite: Int): List<TitreLocal>

    fun station(station: String, limite: Int): List<TitreLocal>

    fun nombre(): Int

    fun titresStations(): List<TitreStation>

    fun majPochette(num: Long, pochette: String)

    fun renommerStation(ancien: String, nouveau: String)

    fun retirerStation(ancien: String)

    fun renommerStationExtraits(ancien: String, nouveau: String)

    fun retirer(station: String, debut: Long)

    /**
     * Pour chaque alias : renomme la station dans les titres, retire l'ancienne
     * clé puis renomme la station dans les extraits.
     */
    fun migrerAlias(alias: Map<String, String>) {
        // Entries run in map iteration order, so for chained aliases such as a→b then b→c, titles
        // first moved to b are then moved on to c.
        alias.forEach { (ancien, nouveau) ->
            renommerStation(ancien, nouveau)
            retirerStation(ancien)
            renommerStationExtraits(ancien, nouveau)
        }
    }

    fun page(
        station: String,
        depuis: Long,
        motif: String,
        aimes: Int,
        cles: List<String>,
    ): PagingSource<Int, TitreLocal>

    fun compteEntendu(
        depuis: Long,
        station: String,
        motif: String,
        aimes: Int,
        cles: List<String>,
    ): Int

    fun pageEntendu(
        depuis: Long,
        station: String,
        motif: String,
        aimes: Int,
        cles: List<String>,
        tri: String,
        limite: Int,
        decalage: Int,
    ): List<RequetesEntendu.Ligne>

    fun stationsEntendu(depuis: Long): List<StationEntendue>

    fun dernierDebut(station: String): Long?
}
