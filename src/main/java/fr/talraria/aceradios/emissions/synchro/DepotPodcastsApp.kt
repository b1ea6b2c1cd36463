/*
 * Adapts the app's emission service, follow store and listening-queue store to the DepotPodcasts
 * interface used by the sync core. Reads return the stores' current values, and writes forward to
 * the matching store methods. The catalogue is obtained through a function at lookup time, so it
 * may be null.
 */
package fr.talraria.aceradios.emissions.synchro

import fr.talraria.aceradios.coeur.emissions.CatalogueEmissions
import fr.talraria.aceradios.coeur.emissions.DerniereEcouteEmission
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import fr.talraria.aceradios.coeur.emissions.EntreeFile
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.RemplacementCatalogue
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.coeur.emissions.synchro.DepotPodcasts
import fr.talraria.aceradios.emissions.DepotFileEcoute
import fr.talraria.aceradios.emissions.DepotSuivis
import fr.talraria.aceradios.emissions.ServiceEmissions

/**
 * Implémentation de [DepotPodcasts] sur les dépôts de l'application : suivis,
 * file d'écoute et émissions.
 */
class DepotPodcastsApp(
    private val emissions: ServiceEmissions,
    private val suivis: DepotSuivis,
    private val file: DepotFileEcoute,
    private val catalogue: () -> CatalogueEmissions?,
) : DepotPodcasts {

    override fun suivis(): List<SuiviEmission> = suivis.suivis.value

    override fun emission(id: String): Emission? = emissions.trouver(id)

    /**
     * When catalogue() returns null, both catalogue steps are skipped and only personal shows are
     * searched. A catalogue id that matches nothing still falls through to the flux-key
     * comparison.
     */
    override fun emissionPourFlux(cleFlux: String, idCatalogue: String?): Emission? {
        val cat = catalogue()
        // Identifiant du catalogue d'abord, puis repli sur la clé du flux,
        // dans le catalogue puis dans les émissions perso.
        idCatalogue?.let { idRadio ->
            cat?.emission(idRadio)?.let { return it }
        }
        return cat?.emissions?.firstOrNull {
            RemplacementCatalogue.cle(it.flux) == cleFlux
        } ?: emissions.perso.liste.value.firstOrNull {
            RemplacementCatalogue.cle(it.flux) == cleFlux
        }
    }

    /**
     * Returns null and adds nothing when EmissionsPerso.creer yields null. Otherwise the new show
     * is added to the personal list and its id is returned.
     */
    override fun ajouterEmissionPerso(nom: String, flux: String): String? =
        EmissionsPerso.creer(nom, flux, null)?.also(emissions.perso::ajouter)?.id

    /**
     * Refuses duplicates: an id that is already followed returns false and leaves the existing
     * follow untouched.
     */
    override fun ajouterSuivi(s: SuiviEmission): Boolean {
        if (suivis.suivi(s.id) != null) return false
        suivis.ajouter(s)
        return true
    }

    override fun modifierSuivi(id: String, f: (SuiviEmission) -> SuiviEmission) {
        suivis.transformer(id, f)
    }

    override fun retirerSuivi(id: String) {
        suivis.nePlusSuivre(id)
    }

    override fun file(): List<EntreeFile> = file.file.value

    override fun remplacerFile(l: List<EntreeFile>) {
        file.remplacer(l)
    }

    /**
     * Only the gardes list of this show's copy is exposed as its episodes.
     */
    override fun episodes(id: String): List<Episode> =
        emissions.copie(id).gardes

    override fun derniereEcoute(): DerniereEcouteEmission? = suivis.derniere.value
}
