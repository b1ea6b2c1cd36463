package fr.talraria.aceradios.coeur

/**
 * Un morceau joué sur une station. [annee] peut être inconnue (null) ; [pochette] optionnelle.
 */
data class ExempleRadio(val artiste: String, val titre: String, val annee: Int?, val pochette: String?)
