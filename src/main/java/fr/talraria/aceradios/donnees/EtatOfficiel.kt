package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.HistoriqueOfficiel

/** Instantané d'une source d'historique officiel : état, entrées et date de dernière lecture. */
data class EtatOfficiel(
    val source: HistoriqueOfficiel.Source,
    val etat: String,
    val entrees: List<HistoriqueOfficiel.Entree> = emptyList(),
    val luLe: Long? = null,
)
