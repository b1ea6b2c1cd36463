/*
 * Immutable record of a key's status, value, fetch and check times, and next attempt time.
 */
package fr.talraria.aceradios.coeur

/**
 * Every field defaults to null except prochainEssai, which defaults to 0.
 */
data class EtatCle(
    val statut: StatutCle? = null,
    val cle: String? = null,
    val recupereLe: Long? = null,
    val verifieLe: Long? = null,
    val prochainEssai: Long = 0L,
)
