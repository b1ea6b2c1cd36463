/*
 * Reads the chart from a DepotClassement built on the app's site and exposes the current filter
 * and screen state as read-only flows. A single collector started in init re-reads the chart
 * whenever the filter changes or a retry is requested. The two public methods only write to flows,
 * and that collector does the work.
 */
package fr.talraria.aceradios.ui.classement

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.FiltreClassement
import fr.talraria.aceradios.donnees.DepotClassement
import fr.talraria.aceradios.reseau.Resultat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ClassementViewModel(application: Application) : AndroidViewModel(application) {

    private val depot = DepotClassement(getRadios(application).site)

    private val _filtre = MutableStateFlow(FiltreClassement())
    val filtre: StateFlow<FiltreClassement> = _filtre.asStateFlow()

    private val _etat = MutableStateFlow<EtatClassement>(EtatClassement.Chargement)
    val etat: StateFlow<EtatClassement> = _etat.asStateFlow()

    // Bump pour relancer le flux sur « réessayer » à filtre inchangé.
    private val relance = MutableStateFlow(0)

    init {
        viewModelScope.launch {
            // Combining with relance lets a retry re-emit even when the filter is unchanged,
            // because a StateFlow ignores equal values. collectLatest cancels a read still running
            // when a newer emission arrives.
            combine(_filtre, relance) { f, _ -> f }
                .collectLatest { f ->
                    // Pas de retour à l'état de chargement si une réponse
                    // est déjà affichée.
                    if (_etat.value !is EtatClassement.Pret) {
                        _etat.value = EtatClassement.Chargement
                    }
                    _etat.value = when (val res = depot.lire(f)) {
                        is Resultat.Ok -> EtatClassement.Pret(res.valeur)
                        is Resultat.Echec -> EtatClassement.Echec(res.message)
                    }
                }
        }
    }

    fun changer(f: FiltreClassement) {
        _filtre.value = f
    }

    fun reessayer() {
        // The state is set here because the collector leaves a Pret state on screen instead of
        // showing Chargement.
        _etat.value = EtatClassement.Chargement
        // Incrementing the counter, for example from 0 to 1, gives combine a new value, so the
        // same filter is read again.
        relance.value = relance.value + 1
    }
}
