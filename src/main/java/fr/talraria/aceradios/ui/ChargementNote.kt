package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.DetailNote

/** État du chargement d'une note : en cours, [Recu] avec son détail, ou [Indisponible]. */
internal sealed interface ChargementNote {
    data object EnCours : ChargementNote
    data class Recu(val d: DetailNote) : ChargementNote
    /**
     * Unlike Charge.Echec, an unavailable note keeps no error message.
     */
    data object Indisponible : ChargementNote
}
