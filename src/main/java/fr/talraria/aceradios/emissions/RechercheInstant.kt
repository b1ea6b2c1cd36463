package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Episode

/**
 * L'épisode qui répond à une clé de lien, quelle que soit l'émission suivie qui
 * le porte, cherché parmi les gardés puis les écartés de chaque émission.
 *
 * `null` si aucune émission suivie ne porte plus cet épisode.
 */
fun ServiceEmissions.episodeDeCle(cle: String): EpisodeDeLien? =
    suivis.suivis.value.firstNotNullOfOrNull { suivi ->
        val emission = trouver(suivi.id) ?: return@firstNotNullOfOrNull null
        val flux = copie(suivi.id)
        // Kept episodes come first, so an id in both lists resolves to the kept one; across shows,
        // follow order decides.
        val episode = (flux.gardes + flux.ecartesListe.map { it.episode })
            .firstOrNull { it.id == cle }
        episode?.let { EpisodeDeLien(emission, it) }
    }

/**
 * L'épisode d'un identifiant, parmi les gardés puis les écartés de l'émission,
 * lu sur une copie du flux au moment de la demande. `null` s'il n'y est pas.
 */
fun ServiceEmissions.episodeGarde(emission: String, episode: String): Episode? {
    val flux = copie(emission)
    return (flux.gardes + flux.ecartesListe.map { it.episode })
        .firstOrNull { it.id == episode }
}
