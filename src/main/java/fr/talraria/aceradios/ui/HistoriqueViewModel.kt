package fr.talraria.aceradios.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.FiltreHistorique
import fr.talraria.aceradios.coeur.LigneEcranHistorique
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.OfficielsHistorique
import fr.talraria.aceradios.coeur.PeriodeHistorique
import fr.talraria.aceradios.coeur.PeriodesHistorique
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.donnees.EtatOfficiel
import fr.talraria.aceradios.reseau.Resultat
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class HistoriqueViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application.radios

    /** Le filtre en cours, pilote par l'ecran Historique. */
    private val _filtre = MutableStateFlow(FiltreHistorique())
    val filtre = _filtre.asStateFlow()

    /** Heure (epoch secondes) de la derniere diffusion connue pour la station du filtre. */
    private val _dernier = MutableStateFlow<Long?>(null)
    val dernier = _dernier.asStateFlow()

    /** L'utilisateur a-t-il choisi une periode a la main ? Remise a zero par ouvrir(). */
    private var periodeChoisie = false

    init {
        choisirPeriodeAuto()
    }

    /** Applique un nouveau filtre ; au changement de station, importe l'historique du site. */
    fun changer(f: FiltreHistorique) {
        val station = f.station
        // Import and automatic period only run when the station actually changes; a change to
        // another field alone never triggers them.
        val meme = station == _filtre.value.station
        if (station != null && !meme) {
            importerSite(station)
        }
        // The filter is set before choisirPeriodeAuto, because that coroutine reads the station
        // from _filtre.value.
        _filtre.value = f
        if (!meme) choisirPeriodeAuto()
    }

    /**
     * Importe sur l'appareil les titres servis par le site pour la station, puis transmet
     * les infos MusicBrainz de chaque titre au depot des morceaux.
     */
    private fun importerSite(id: String) = viewModelScope.launch {
        // Any result other than Ok ends the import silently, and no MusicBrainz info is passed on.
        val r = app.site.titres(id) as? Resultat.Ok ?: return@launch
        val s = r.valeur
        withContext(Dispatchers.IO) {
            // Les titres « non communique » ne vont pas dans l'historique local.
            runCatching {
                // runCatching swallows a local import failure, so the MusicBrainz loop below still
                // runs.
                app.local.importerSite(id, s.historique.filter { !it.nonCommunique }
                    .map { Titre(it.artiste, it.titre, it.debut?.epochSecond, pochette = it.pochette) })
            }
        }
        // The current title (enCours) feeds MusicBrainz info but is never written to the local
        // history.
        for (n in listOfNotNull(s.enCours) + s.historique) {
            val mb = n.musicbrainz ?: continue
            app.morceaux.depuisSite(n.artiste, n.titre, mb)
        }
    }

    /** Au choix d'une station : station changee et periode automatique de nouveau active. */
    fun ouvrir(station: String?) {
        // Reset before changer so that the automatic period choice applies to the newly opened
        // station.
        periodeChoisie = false
        changer(_filtre.value.copy(station = station))
        // changer skips the automatic choice when the station is unchanged, so this call re-runs
        // it when the same station is reopened.
        choisirPeriodeAuto()
    }

    /** Choix manuel d'une periode : desactive le choix automatique. */
    fun choisirPeriode(p: PeriodeHistorique) {
        // Set before changer; from then on, choisirPeriodeAuto still updates dernier but no longer
        // moves the period, until ouvrir resets it.
        periodeChoisie = true
        changer(_filtre.value.copy(periode = p))
    }

    /**
     * Calcule la derniere diffusion connue (debut local le plus recent et entrees officielles
     * en cache), puis, tant que l'utilisateur n'a pas choisi de periode, place le filtre sur
     * la premiere periode non vide.
     */
    private fun choisirPeriodeAuto() = viewModelScope.launch {
        val station = _filtre.value.station
        val local = withContext(Dispatchers.IO) {
            // A read failure counts as no known local broadcast (null).
            runCatching { app.local.dernierDebut(station) }.getOrNull()
        }
        val officiel = station?.let { app.officiel.etats.value[it] }
        val montre = PeriodesHistorique.dernier(local, officiel?.entrees?.map { it.heure }.orEmpty())
        _dernier.value = montre
        // dernier is refreshed even when the period was chosen by hand.
        if (periodeChoisie) return@launch
        // Times are in epoch seconds, matching dernier.
        val cible = PeriodesHistorique.premiereNonVide(montre, System.currentTimeMillis() / 1000)
        // A null target leaves the current period in place.
        if (cible != null && cible != _filtre.value.periode)
            _filtre.value = _filtre.value.copy(periode = cible)
    }

    /** Etat officiel de la station du filtre, suivi au changement de station. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val officiel: Flow<EtatOfficiel?> = _filtre.map { it.station }.distinctUntilChanged()
        .flatMapLatest { station ->
            if (station == null) flowOf<EtatOfficiel?>(null)
            else app.officiel.etats.map { it[station] }.distinctUntilChanged()
        }

    /**
     * Lignes paginees de l'historique, rebaties a chaque changement du filtre, des titres
     * aimes, des titres techniques ou de l'etat officiel de la station.
     */
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    val lignes: Flow<PagingData<LigneEcranHistorique>> = combine(
        _filtre.debounce { if (it.recherche.isEmpty()) 0L else 250L }, // pas d'attente sans recherche
        // titres aimes, normalises en cles sans doublon
        app.aimes.liste.map { liste -> liste.map { Normalisation.cleTitre(it.artiste, it.titre) }.distinct() }
            .distinctUntilChanged(),
        // un changement de la liste des titres techniques rebatit les lignes
        app.techniques.liste,
        officiel,
    ) { filtre, aimes, _, officiel -> Entrees(filtre, aimes, officiel) }
        .distinctUntilChanged()
        .flatMapLatest { (filtre, aimes, officiel) ->
            withContext(Dispatchers.IO) { runCatching { app.local.preparerHistorique() } }
            // Taken once per rebuild, so the official entries and the pager use the same cutoff.
            val maintenant = System.currentTimeMillis() / 1000
            val officielSpec = if (officiel != null) OfficielsHistorique.retenus(
                officiel.entrees, officiel.source.libelle, filtre, maintenant, aimes.toSet(),
            ) else emptyList()
            Pager(PagingConfig(pageSize = 50, enablePlaceholders = false)) {
                // Liked keys filter the page only in liked-only mode; otherwise an empty list is
                // passed.
                app.local.pageHistorique(filtre, maintenant, if (filtre.aimesSeulement) aimes else emptyList())
            }.flow.map { donnees ->
                donnees.enLignes({ app.techniques.technique(it.station, it.artiste, it.titre) }, officielSpec, LocalDate.now())
            }
        }
        .cachedIn(viewModelScope)

    /** Regroupe les declencheurs du flux paginé. */
    private data class Entrees(
        val filtre: FiltreHistorique,
        val cles: List<String>,
        val officiel: EtatOfficiel?,
    )
}
