package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.Bibliotheque

/**
 * Tire une station au hasard et la met en lecture : d’abord en tenant compte des favoris
 * autres que la station courante, puis, à défaut, sans eux.
 */
fun jAiDeLaChance(modele: RadiosViewModel, telecommande: Telecommande) {
  val catalogue = modele.catalogue.value.catalogue ?: return
  val enCours = telecommande.etat.value.stationId
  // The current station is removed from the favourites passed to the first draw.
  val evitees = modele.favoris.value.filter { it != enCours }.toSet()
  // If that draw fails or lands on the current station, a second unrestricted draw may still
  // return it.
  val choix = Bibliotheque.auHasard(catalogue, evitees)
    ?.takeIf { it.id != enCours }
    ?: Bibliotheque.auHasard(catalogue, emptySet())
    ?: return
  modele.enEvidence.value = choix.id
  telecommande.ecouter(choix)
}
