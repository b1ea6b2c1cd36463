package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.IssueProbleme

/**
 * Issue (éventuelle) d'un signalement, et message associé.
 */
data class ResultatProbleme(val message: String, val issue: IssueProbleme?)
