package fr.talraria.aceradios.coeur

/**
 * Le contenu présent au démarrage de l'app : compteurs de la bibliothèque et
 * état d'enrôlement de l'appareil.
 */
data class SituationDemarrage(
    val favoris: Int = 0,
    val recentes: Int = 0,
    val ecoutes: Int = 0,
    val titresAimes: Int = 0,
    val enrole: Boolean = false,
) {
    /** Vrai dès qu'un compteur est positif ou que l'appareil est enrôlé. */
    val aDesDonnees: Boolean get() = favoris > 0 || recentes > 0 || ecoutes > 0 || titresAimes > 0 || enrole
}
