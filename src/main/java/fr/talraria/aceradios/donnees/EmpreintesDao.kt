/*
 * Declares the local store of fingerprints and excerpts: rows are looked up by lists of hashes,
 * excerpts are added, fetched and listed, and both kinds are removed by lists of Long numbers.
 */
package fr.talraria.aceradios.donnees

/** Accès aux empreintes et aux extraits enregistrés localement. */
interface EmpreintesDao {

    fun lignes(hashes: List<Int>): List<LigneEmpreinte>

    fun extrait(num: Long): ExtraitLocal?

    fun ajouterExtrait(extrait: ExtraitLocal): Long

    fun ajouterEmpreintes(empreintes: List<EmpreinteLocale>)

    fun nombre(): Int

    fun nombrePour(cle: String): Int

    fun extraits(limite: Int): List<ExtraitLocal>

    fun empreintesDe(num: Long): List<LigneEmpreinte>

    fun extraitParId(id: String): ExtraitLocal?

    fun retirerEmpreintes(nums: List<Long>)

    fun retirerExtraits(nums: List<Long>)

    fun plusAnciens(n: Int): List<Long>
}
