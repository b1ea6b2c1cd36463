package fr.talraria.aceradios.lecture

/**
 * L'état du pipeline d'extrait : [enCours] indique un traitement en cours, [message] le texte à
 * afficher.
 */
data class EtatExtrait(val enCours: Boolean, val message: String)
