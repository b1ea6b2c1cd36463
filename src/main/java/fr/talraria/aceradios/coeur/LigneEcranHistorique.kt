package fr.talraria.aceradios.coeur

import java.time.LocalDate

/** Une ligne de l'écran d'historique : un jour, un élément isolé, ou un groupe de lignes officielles. */
sealed interface LigneEcranHistorique {
    data class Jour(val jour: LocalDate, val libelle: String) : LigneEcranHistorique
    /**
     * Generic payload; nothing here bounds or constrains T.
     */
    data class Element<T>(val valeur: T) : LigneEcranHistorique
    /**
     * Several history lines shown together as one official-group row.
     */
    data class Officiels(val lignes: List<LigneHistorique>) : LigneEcranHistorique
}
