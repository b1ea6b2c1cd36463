package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.emissions.DerniereEcouteEmission
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EntreeFile
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.SuiviEmission

/**
 * Dépôt des Podcasts, abstrait pour la passerelle de synchro.
 */
interface DepotPodcasts {
    fun suivis(): List<SuiviEmission>
    fun ajouterSuivi(s: SuiviEmission): Boolean
    /**
     * Takes a transform so the pure functions of ApplicationPodcasts can be passed directly, e.g.
     * { avecReglages(it, d, maintenantS) }.
     */
    fun modifierSuivi(id: String, f: (SuiviEmission) -> SuiviEmission)
    fun retirerSuivi(id: String)

    /** L'émission correspondant à une clé de flux et à un identifiant de catalogue. */
    fun emissionPourFlux(cleFlux: String, idCatalogue: String?): Emission?

    /** La file téléchargée de cet appareil. */
    fun file(): List<EntreeFile>
    /** Remplace la file téléchargée. */
    fun remplacerFile(l: List<EntreeFile>)

    /** Ajout manuel d'une émission personnelle. Retourne son id. */
    fun ajouterEmissionPerso(nom: String, flux: String): String?

    /** L'émission en cours d'écoute et son dernier épisode écouté. */
    fun derniereEcoute(): DerniereEcouteEmission?

    /** L'émission mémorisée par son identifiant stable, ou `null`. */
    fun emission(id: String): Emission?

    /** Les épisodes déjà obtenus d'une émission. */
    fun episodes(id: String): List<Episode>
}
