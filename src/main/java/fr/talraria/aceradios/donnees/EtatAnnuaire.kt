package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.IndexAnnuaire

/** État de l'annuaire affiché. */
data class EtatAnnuaire(
    val actif: Boolean = false,
    val index: IndexAnnuaire? = null,
    val chargement: Boolean = false,
    val erreur: String? = null,
    val genereLe: String? = null,
)
