package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.ReseauPodcasts

/**
 * Le bilan d'un suivi de réseau de podcasts : ce qui est passé à l'écoute et le
 * compte des membres injoignables (annoncés mais non résolus).
 */
data class BilanReseau(
    val suivies: List<Emission>,
    val injoignables: Int,
) {
    /** Le compte rendu lisible du bilan. */
    val compteRendu: String get() = ReseauPodcasts.compteRendu(suivies.size, injoignables)
}
