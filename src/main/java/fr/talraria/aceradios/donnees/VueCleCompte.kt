package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.EtatCle
import fr.talraria.aceradios.coeur.StatutCle

/**
 * etat() copies every field except enCours into an EtatCle, so enCours lives only in this view.
 */
data class VueCleCompte(
    val statut: StatutCle? = null,
    val masquee: String? = null,
    val recupereLe: Long? = null,
    val verifieLe: Long? = null,
    val prochainEssai: Long = 0L,
    val enCours: Boolean = false,
) {
    fun etat(): EtatCle =
        EtatCle(statut, masquee, recupereLe, verifieLe, prochainEssai)
}
