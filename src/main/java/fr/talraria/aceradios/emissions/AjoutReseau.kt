package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.MembreReseau
import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.coeur.emissions.RemplacementCatalogue
import fr.talraria.aceradios.coeur.emissions.ReseauPodcasts

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Le suivi d'un réseau de podcasts : le flux du réseau donne ses membres, chacun
 * résolu (d'abord trouvé dans le catalogue, sinon interrogé à son adresse) et
 * suivi, en parallèle borné ; les injoignables sont comptés, pas abandonnés.
 */
class AjoutReseau(
    private val ajout: AjoutEmissions,
    private val duCatalogue: (String) -> Emission?,
    private val dejaSuivie: (String) -> Boolean,
    private val suivre: (Emission, ModeSuivi) -> Unit,
    private val oublier: (String) -> Unit,
) {
    /** Suit chaque membre, en parallèle borné, et compte le résultat. */
    suspend fun suivre(membres: List<MembreReseau>): BilanReseau = coroutineScope {
        // At most EN_PARALLELE (3) members are resolved at once; the others wait for a permit.
        val portee = Semaphore(EN_PARALLELE)
        // Members without a feed are dropped here, so they are neither followed nor counted as
        // unreachable.
        val resolutions = membres.mapNotNull { it.flux }.map { flux ->
            async { portee.withPermit { resoudre(flux) } }
        }.map { it.await() }
        // Shows already followed are left out of suivies, so annuler never forgets a follow made
        // before this call.
        val ajoutes = resolutions.filterNotNull().filterNot { dejaSuivie(it.id) }
        ajoutes.forEach { suivre(it, modeDOffice(it)) }
        // A null is a member whose feed was not in the catalogue and did not give a Pret result.
        BilanReseau(suivies = ajoutes, injoignables = resolutions.count { it == null })
    }

    /** Défait le suivi des émissions suivies par un bilan. */
    fun annuler(bilan: BilanReseau) = bilan.suivies.forEach { oublier(it.id) }

    /** Une émission d'un réseau : dans le catalogue si connue, sinon interrogée. */
    private suspend fun resoudre(flux: String): Emission? =
        duCatalogue(flux) ?: (ajout.depuisAdresse(flux) as? ResultatAjout.Pret)?.emission

    /** Le mode d'office d'un suivi de réseau. */
    private fun modeDOffice(emission: Emission) =
        EmissionsDeDepart.modeDOffice(emission) ?: ModeSuivi.SUITE_MAINTENANT

    companion object {
        /** Le nombre de membres résolus en même temps. */
        const val EN_PARALLELE = 3

        /** Reconnaît un flux réseau : son corps et son adresse. */
        fun reconnaitre(corps: String, adresse: String): ResultatAjout {
            val reseau = ReseauPodcasts.lire(corps, adresse.substringAfter("://").substringBefore('/'))
                ?: return ResultatAjout.Echec("Ce flux ne contient aucun épisode lisible.")
            return ResultatAjout.Reseau(reseau.nom, reseau.membres)
        }

        /** L'émission de la liste dont le flux a la même clé de catalogue. */
        fun parFlux(emissions: List<Emission>, flux: String): Emission? {
            // Feeds are compared by catalogue key, not raw text; the first match wins.
            val cle = RemplacementCatalogue.cle(flux)
            return emissions.firstOrNull { RemplacementCatalogue.cle(it.flux) == cle }
        }
    }
}
