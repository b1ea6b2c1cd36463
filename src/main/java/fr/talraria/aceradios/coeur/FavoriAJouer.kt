package fr.talraria.aceradios.coeur

import fr.talraria.aceradios.coeur.emissions.MediaIdEmission

/**
 * Choix de la station à lancer pour un groupe sans sélection : la plus récente encore disponible prime,
 * sinon la première disponible dans [ordre].
 */
object FavoriAJouer {

    fun choisir(ordre: List<String>, recentes: List<String>, disponibles: Set<String>): String? {
        // Only ids in ordre count, so an available recent id from another group is never chosen.
        // Returns null when nothing in ordre is available.
        val dispo = ordre.filter { it in disponibles }.toSet()
        return recentes.firstOrNull { it in dispo } ?: ordre.firstOrNull { it in dispo }
    }

    /**
     * Le groupe ([podcasts] ou favoris) est-il DÉJÀ la source en cours (lecture `joue` sur [mediaIdCourant]) ?
     */
    fun dejaEnCours(podcasts: Boolean, joue: Boolean, mediaIdCourant: String?, favoris: Set<String>): Boolean =
        joue && mediaIdCourant != null &&
            (if (podcasts) MediaIdEmission.estEmission(mediaIdCourant) else mediaIdCourant in favoris)
}
