package fr.talraria.aceradios.ui

import fr.talraria.aceradios.donnees.DemandeDifferee
import kotlinx.coroutines.flow.FlowCollector

// Soumet la liste d'identifiants reçue lorsqu'elle n'est pas vide.
internal class SoumissionStationsCollector<T>(
  private val demande: DemandeDifferee<List<String>>
) : FlowCollector<List<String>> {
  /**
   * An empty list is dropped, so soumettre never receives an empty list.
   */
  override suspend fun emit(value: List<String>) {
    if (value.isNotEmpty()) demande.soumettre(value)
  }
}
