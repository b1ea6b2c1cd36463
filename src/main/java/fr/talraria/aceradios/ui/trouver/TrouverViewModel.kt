/*
 * Drives the find-a-station screen. chercher cleans the input, cancels any search still running
 * and publishes Chargement at once. It then asks DepotTrouverRadio from viewModelScope and turns
 * the Resultat into Pret or Echec on etat. Only one job is kept, so the latest accepted input
 * decides what the screen ends up showing.
 */
package fr.talraria.aceradios.ui.trouver

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.talraria.aceradios.coeur.ReponseTrouver
import fr.talraria.aceradios.coeur.TrouverRadio
import fr.talraria.aceradios.donnees.DepotTrouverRadio
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.reseau.Resultat
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** État de l'écran « Trouver une radio ». */
sealed interface EtatTrouver {
    /** Rien de cherché encore. */
    data object Repos : EtatTrouver
    data object Chargement : EtatTrouver
    data class Pret(val reponse: ReponseTrouver) : EtatTrouver
    data class Echec(val message: String) : EtatTrouver
}

/** Modèle de l'écran « Trouver une radio » : une recherche à la fois, la dernière l'emporte. */
class TrouverViewModel(application: Application) : AndroidViewModel(application) {

    private val depot = DepotTrouverRadio(getRadios(application).site)

    private val _etat = MutableStateFlow<EtatTrouver>(EtatTrouver.Repos)
    val etat: StateFlow<EtatTrouver> = _etat.asStateFlow()

    private var recherche: Job? = null

    /** Cherche [saisie] une fois nettoyée ; une saisie trop courte ne lance rien. */
    fun chercher(saisie: String) {
        // When nettoyer gives null, the method returns before touching the job or the state, so a
        // search already running keeps going and its answer still lands.
        val q = TrouverRadio.nettoyer(saisie) ?: return
        recherche?.cancel()
        // Chargement is set before the launch, so the screen shows loading even before the
        // coroutine first runs.
        _etat.value = EtatTrouver.Chargement
        recherche = viewModelScope.launch {
            _etat.value = when (val res = depot.chercher(q)) {
                is Resultat.Ok -> EtatTrouver.Pret(res.valeur)
                is Resultat.Echec -> EtatTrouver.Echec(res.message)
            }
        }
    }
}
