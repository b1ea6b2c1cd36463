package fr.talraria.aceradios.ui.annuaire

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.AnnuaireIcecast
import fr.talraria.aceradios.coeur.CarteAnnuaire
import fr.talraria.aceradios.coeur.FiltreAnnuaire
import fr.talraria.aceradios.coeur.ResultatAnnuaire
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.StationIcecast
import fr.talraria.aceradios.coeur.TriAnnuaire
import fr.talraria.aceradios.donnees.EtatAnnuaire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** État + actions de l'annuaire Icecast. */
class AnnuaireViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application.radios

    val etat: StateFlow<EtatAnnuaire> = app.annuaire.etat
    val adulte: StateFlow<Boolean> = app.annuaire.adulte
    val tri: StateFlow<TriAnnuaire> = app.annuaire.tri
    val pays: StateFlow<String?> = app.annuaire.pays
    val econome: StateFlow<Boolean> = app.sobriete.econome

    // Critère de recherche : texte + « masquer les flux muets ». Le tri, l'adulte et le pays
    // viennent du dépôt d'annuaire.
    private val critere = MutableStateFlow("" to true)

    /** Seul l'**index** de l'`etat` est observé (sans doublons successifs) ; le **filtre** est
     *  recalculé dès que l'index, le critère, le tri, l'adulte ou le pays changent. `null` = pas d'index. */
    val resultat: StateFlow<ResultatAnnuaire?> =
        combine(
            etat.map { it.index }.distinctUntilChanged(),
            critere,
            tri,
            adulte,
            pays,
        ) { index, (texte, masquerMuettes), triCourant, adulteActif, paysCourant ->
            index?.filtrer(
                FiltreAnnuaire(
                    recherche = texte,
                    tri = triCourant,
                    sansMuettes = masquerMuettes,
                    adulte = adulteActif,
                    pays = paysCourant,
                ),
            )
        }.flowOn(Dispatchers.Default).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun regler(recherche: String, sansMuettes: Boolean) {
        // Both fields are replaced together, and resultat is then recomputed.
        critere.value = recherche to sansMuettes
    }

    /** Charge/rafraîchit l'annuaire. */
    fun charger(forcer: Boolean = false) = viewModelScope.launch { app.annuaire.charger(forcer) }

    /** Active l'annuaire depuis l'UI et déclenche le premier chargement. */
    fun activer() {
        // Activation comes first, so the load that follows runs on an active directory.
        app.annuaire.activer()
        // charger launches a coroutine and returns at once.
        charger()
    }

    fun desactiver() = viewModelScope.launch { app.annuaire.desactiver() }

    fun changerTri(t: TriAnnuaire) = app.annuaire.changerTri(t)

    fun changerPays(code: String?) = app.annuaire.changerPays(code)

    fun changerAdulte(v: Boolean) = app.annuaire.changerAdulte(v)

    /** [Station] jouable d'une ligne d'annuaire : la variante du catalogue si elle existe, sinon la
     *  station est retenue, puis relue dans le catalogue ou synthétisée. */
    fun stationPour(s: StationIcecast): Station {
        // A catalogue variant is returned directly, without retaining the line.
        AnnuaireIcecast.duCatalogue(s, app.catalogue.catalogue)?.let { return it }
        // Retaining happens before the catalogue is read again on the next line. If the id is
        // still absent, a station is synthesized from the line.
        app.annuaire.retenir(s)
        return app.catalogue.catalogue?.station(s.id) ?: AnnuaireIcecast.versStation(s)
    }

    /**
     * Bascule tous les favoris de la carte : les identifiants de ses flux (via [idDe], dédoublonnés)
     * présents dans [favoris]. Si aucun n'est favori, bascule la station du flux [choisi].
     */
    fun basculerFavori(c: CarteAnnuaire, choisi: StationIcecast, favoris: Set<String>, idDe: (StationIcecast) -> String) {
        // Duplicate ids are dropped after filtering, so each favourite toggles once. For example,
        // flux ids [a, b, a] with favoris {a} give [a]. Toggling a twice would cancel out.
        val cibles = c.flux.map(idDe).filter { it in favoris }.distinct()
        // When no flux of the card is a favourite, only the chosen line toggles. Its id comes from
        // stationPour, which may retain that station.
        if (cibles.isEmpty()) app.reglages.basculerFavori(stationPour(choisi).id)
        else cibles.forEach { app.reglages.basculerFavori(it) }
    }
}
