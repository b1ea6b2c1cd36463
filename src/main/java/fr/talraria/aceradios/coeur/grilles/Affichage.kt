package fr.talraria.aceradios.coeur.grilles

/**
 * Décision d'affichage d'un créneau : [emission] indique si l'émission est affichée,
 * [parlee] si elle l'est comme émission parlée.
 */
data class Affichage(val emission: Boolean, val parlee: Boolean)
