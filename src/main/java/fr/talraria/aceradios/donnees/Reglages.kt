package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.core.content.edit

import fr.talraria.aceradios.coeur.AliasStations
import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.Bibliotheque
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.CycleFavoris
import fr.talraria.aceradios.coeur.DerniereEcoute
import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.ModeEcranAllume
import fr.talraria.aceradios.coeur.ModePrechargement
import fr.talraria.aceradios.coeur.ModePub
import fr.talraria.aceradios.coeur.OrdreStations
import fr.talraria.aceradios.coeur.OuvrirAvec
import fr.talraria.aceradios.coeur.PochetteRadio
import fr.talraria.aceradios.coeur.ReglagesAttente
import fr.talraria.aceradios.coeur.Reprise
import fr.talraria.aceradios.coeur.TypeFiltre
import fr.talraria.aceradios.coeur.emissions.TriRecherche

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/** Préférences persistantes de l'application. */
class Reglages(context: Context) {

    private val p = context.getSharedPreferences("reglages", Context.MODE_PRIVATE)

    private val _favoris = MutableStateFlow(p.getStringSet("favoris", emptySet())?.toSet() ?: emptySet())
    val favoris: StateFlow<Set<String>> = _favoris.asStateFlow()

    /** Réglage du cycle des favoris ; valeur par défaut si l'enregistrement est absent ou illisible. */
    var cycleFavoris: CycleFavoris = runCatching {
        Json.decodeFromString(CycleFavoris.serializer(), p.getString("cycle_favoris", "") ?: "")
    }.getOrDefault(CycleFavoris())
        set(v) {
            field = v
            p.edit { putString("cycle_favoris", Json.encodeToString(CycleFavoris.serializer(), v)) }
        }

    /** Tri de la recherche des émissions. */
    var triRecherche: String
        get() = p.getString("tri_recherche_emissions", null) ?: TriRecherche.PERTINENCE.code
        set(v) { p.edit { putString("tri_recherche_emissions", v) } }

    private val _ordreFavoris = MutableStateFlow(
        OrdreStations.ordreFavoris(
            p.getString("favoris_ordre", "")?.split(',')?.filter { it.isNotBlank() } ?: emptyList(),
            _favoris.value,
        ),
    )
    /** Ordre d'affichage des favoris. */
    val ordreFavoris: StateFlow<List<String>> = _ordreFavoris.asStateFlow()

    private val _base = MutableStateFlow(p.getString("base", null) ?: BASE_DEFAUT)
    /** URL de base de l'API, éditable en réglages. */
    val base: StateFlow<String> = _base.asStateFlow()

    private val _minuterieDerniere = MutableStateFlow(
        p.getInt("minuterie_derniere", 0).takeIf { it > 0 },
    )
    /** Dernière durée de minuterie choisie, en minutes (null avant tout usage). */
    val minuterieDerniere: StateFlow<Int?> = _minuterieDerniere.asStateFlow()

    private val _minuterieProposer = MutableStateFlow(p.getBoolean("minuterie_proposer", true))
    /** Propose la minuterie de sommeil. */
    val minuterieProposer: StateFlow<Boolean> = _minuterieProposer.asStateFlow()

    private val _ouvrirAvec = MutableStateFlow(OuvrirAvec.de(p.getString("", null)))
    /** Appli vers laquelle ouvrir les émissions. */
    val ouvrirAvec: StateFlow<OuvrirAvec> = _ouvrirAvec.asStateFlow()

    private val _appliFixe = MutableStateFlow(p.getString("appli_fixe", null))
    /** Paquet d'une appli choisie par l'utilisateur. */
    val appliFixe: StateFlow<String?> = _appliFixe.asStateFlow()

    /** Paquet de la dernière appli ouverte. */
    private val _derniereAppli = MutableStateFlow(p.getString("derniere_appli", null))
    val derniereAppli: StateFlow<String?> = _derniereAppli.asStateFlow()

    private val _synchro = MutableStateFlow(p.getBoolean("synchro", true))
    val synchro: StateFlow<Boolean> = _synchro.asStateFlow()

    private val _recentes = MutableStateFlow(
        p.getString("recentes", "")?.split(',')?.filter { it.isNotBlank() } ?: emptyList(),
    )
    /** Stations écoutées récemment, les plus récentes en tête. */
    val recentes: StateFlow<List<String>> = _recentes.asStateFlow()

    // Noms connus des stations, persistés pour les nommer même hors catalogue courant.
    private val _noms = MutableStateFlow(
        p.getString("noms_connus", "")
            ?.split(*charArrayOf())?.mapNotNull { e -> e.split(*charArrayOf()).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            ?.toMap() ?: emptyMap(),
    )

    private val _derniere =
        MutableStateFlow(Reprise.lire(p.getString("derniere_ecoute", null)))
    /** Dernière émission écoutée et jusqu'où, pour la proposer en reprise. */
    val derniere: StateFlow<DerniereEcoute?> = _derniere.asStateFlow()

    private val _collecte = MutableStateFlow(
        if (p.contains("collecte")) p.getBoolean("collecte", false) else null,
    )
    /**
     * Envoi de l'historique d'écoute : null tant que l'utilisateur n'a rien choisi
     * (le défaut dépend alors du droit « titres »).
     */
    val collecte: StateFlow<Boolean?> = _collecte.asStateFlow()

    private val _contribuer = MutableStateFlow(p.getBoolean("contribuer", true))
    /** Proposition de correction des titres ; sans effet sans le droit « titres ». */
    val contribuer: StateFlow<Boolean> = _contribuer.asStateFlow()

    private val _pochetteRadioStations = MutableStateFlow(
        p.getStringSet("pochette_radio_stations", emptySet())?.toSet() ?: emptySet(),
    )
    /** Stations dont la vue lecteur affiche la pochette de la radio. */
    val pochetteRadioStations: StateFlow<Set<String>> = _pochetteRadioStations.asStateFlow()

    private val _ouvrirDirect = MutableStateFlow(p.getBoolean("", false))
    val ouvrirDirect: StateFlow<Boolean> = _ouvrirDirect.asStateFlow()

    private val _ecranAllume = MutableStateFlow(ModeEcranAllume.de(p.getString("ecran_allume", null)))
    /** Mode de maintien de l'écran allumé pendant l'écoute. */
    val ecranAllume: StateFlow<ModeEcranAllume> = _ecranAllume.asStateFlow()

    private val _ecranAllumeCharge = MutableStateFlow(p.getBoolean("ecran_allume_charge", true))
    /** Garde l'écran allumé aussi en charge. */
    val ecranAllumeCharge: StateFlow<Boolean> = _ecranAllumeCharge.asStateFlow()

    private val _prechargement = MutableStateFlow(ModePrechargement.de(p.getString("prechargement", null)))
    /** Mode de (pré)chargement des pochettes et logos. */
    val prechargement: StateFlow<ModePrechargement> = _prechargement.asStateFlow()

    private val _cachePochettesMo = MutableStateFlow(p.getInt("cache_pochettes_mo", 200))
    /** Limite du cache disque pochettes/logos, en Mo. */
    val cachePochettesMo: StateFlow<Int> = _cachePochettesMo.asStateFlow()

    init {
        // Migration : l'ancienne clé « attente_pub » n'est plus lue, on l'efface.
        if (p.contains("attente_pub")) {
            p.edit { remove("attente_pub") }
        }
    }

    private val _attente = MutableStateFlow(lireAttente())
    /** Réglages du mode d'attente (voir [ReglagesAttente]). */
    val attente: StateFlow<ReglagesAttente> = _attente.asStateFlow()

    /**
     * Migre tout ce qui porte un identifiant de station vers la station canonique du
     * catalogue ; sans effet si rien ne change.
     */
    @Synchronized
    fun migrerAlias(alias: Map<String, String>, c: Catalogue?) {
        if (alias.isEmpty()) return
        // Favoris et ordre d'affichage.
        val nouvelOrdre = AliasStations.liste(alias, _ordreFavoris.value)
        val nouveauxFav = AliasStations.ensemble(alias, _favoris.value)
        if (nouveauxFav != _favoris.value || nouvelOrdre != _ordreFavoris.value) {
            ecrireFavoris(nouveauxFav, nouvelOrdre)
        }
        // Récentes, dans leur ordre.
        val nouv = AliasStations.liste(alias, _recentes.value)
        if (nouv != _recentes.value) {
            p.edit { putString("recentes", nouv.joinToString(",")) }
            _recentes.value = nouv
        }

        val nouveauCycle = AliasStations.cycle(alias, cycleFavoris)
        if (nouveauCycle != cycleFavoris) cycleFavoris = nouveauCycle

        // Pochettes radio activées.
        val nouvellePochette = AliasStations.ensemble(alias, _pochetteRadioStations.value)
        if (nouvellePochette != _pochetteRadioStations.value) {
            p.edit { putStringSet("pochette_radio_stations", nouvellePochette) }
            _pochetteRadioStations.value = nouvellePochette
        }
        // Dernière écoute.
        AliasStations.derniere(alias, _derniere.value, c)?.takeIf { it != _derniere.value }
            ?.let(::noterDerniere)
        // Compteurs de disparition : on oublie les anciens identifiants.
        val dispa = compteursDisparition
        if (dispa.keys.any { it in alias }) {
            compteursDisparition = dispa.filterKeys { it !in alias }
        }

        val nomsMigres = AliasStations.table(alias, _noms.value)
        if (nomsMigres != _noms.value) {
            p.edit { putString("noms_connus", nomsMigres.entries.joinToString("\n") { "${it.key}\t${it.value}" }) }
            _noms.value = nomsMigres
        }
    }

    /**
     * Si aucun ordre des favoris n'est encore enregistré, les range selon le catalogue.
     */
    fun ordonnerFavorisAncien(c: Catalogue) {
        if (p.contains("favoris_ordre")) return
        val ordre = OrdreStations.ordreSelonCatalogue(c, _favoris.value)
        ecrireFavoris(_favoris.value, ordre)
    }

    /** Remplace le jeu de favoris et persiste, avec l'ordre d'affichage. */
    private fun ecrireFavoris(n: Set<String>, ordre: List<String>) {
        val triees = OrdreStations.ordreFavoris(ordre, n)
        p.edit {
            putStringSet("favoris", n)
            putString("favoris_ordre", triees.joinToString(","))
        }
        _favoris.value = n
        _ordreFavoris.value = triees
    }

    /** Change l'URL de base (vide → défaut). Retourne false si le format est invalide. */
    fun changerBase(saisie: String): Boolean {
        val normalisee =
            if (saisie.isBlank()) BASE_DEFAUT else ApiSite.normaliserBase(saisie, false) ?: return false
        p.edit { putString("base", normalisee) }
        _base.value = normalisee
        return true
    }

    /** Ajoute ou retire une station des favoris ; sans effet si rien ne change. */
    fun definirFavori(id: String, oui: Boolean) {
        val nouveau = _favoris.value.toMutableSet()
        val change = if (oui) nouveau.add(id) else nouveau.remove(id)
        if (!change) return
        ecrireFavoris(nouveau, _ordreFavoris.value)
    }

    /** Retient la dernière durée de minuterie choisie. */
    fun noterMinuterie(minutes: Int) {
        p.edit { putInt("minuterie_derniere", minutes) }
        _minuterieDerniere.value = minutes
    }

    fun changerMinuterieProposer(v: Boolean) {
        p.edit { putBoolean("minuterie_proposer", v) }
        _minuterieProposer.value = v
    }

    fun changerOuvrirAvec(v: OuvrirAvec) {
        p.edit { putString("", v.code) }
        _ouvrirAvec.value = v
    }

    fun changerAppliFixe(paquet: String?) {
        p.edit { putString("appli_fixe", paquet) }
        _appliFixe.value = paquet
    }

    fun oublierDerniereAppli() {
        p.edit { remove("derniere_appli") }
        _derniereAppli.value = null
    }

    /** Vrai au premier appel pour cette clé, faux ensuite. */
    fun premiereFois(cle: String): Boolean {
        if (p.getBoolean(cle, false)) return false
        p.edit { putBoolean(cle, true) }
        return true
    }

    fun changerDerniereAppli(paquet: String) {
        p.edit { putString("derniere_appli", paquet) }
        _derniereAppli.value = paquet
    }

    fun changerSynchro(v: Boolean) {
        p.edit { putBoolean("synchro", v) }
        _synchro.value = v
    }

    /** Bascule une station dans les favoris. */
    fun basculerFavori(id: String) {
        val nouveau = _favoris.value.toMutableSet().apply {
            if (!add(id)) remove(id)
        }
        ecrireFavoris(nouveau, _ordreFavoris.value)
    }

    /** Filtres de la liste des stations ; type inconnu → [TypeFiltre.TOUS]. */
    var filtres: Filtres
        get() {
            val type = runCatching {
                TypeFiltre.valueOf(p.getString("filtre_type", "TOUS")!!)
            }.getOrDefault(TypeFiltre.TOUS)
            return Filtres("aucun", type, p.getBoolean("filtre_sans_muettes", true))
        }
        set(f) {
            p.edit {
                putString("filtre_type", f.type.name)
                putBoolean("filtre_sans_muettes", f.sansMuettes)
            }
        }

    /** Retient une station écoutée (tête de liste). */
    fun noterRecente(id: String) {
        val nouveau = Bibliotheque.noterRecente(_recentes.value, id)
        p.edit { putString("recentes", nouveau.joinToString(",")) }
        _recentes.value = nouveau
    }

    /** Retient la dernière émission écoutée et jusqu'où, pour la reprise. */
    fun noterDerniere(d: DerniereEcoute) {
        p.edit { putString("derniere_ecoute", Reprise.serialiser(d)) }
        _derniere.value = d
    }

    /**
     * Vrai si l'envoi de l'historique d'écoute est actif : le choix de l'utilisateur s'il
     * existe, sinon la présence du droit « titres ».
     */
    fun collecteActive(droits: List<String>): Boolean {
        val reglage = _collecte.value ?: droits.contains("titres")
        return reglage
    }

    fun changerCollecte(v: Boolean) {
        p.edit { putBoolean("collecte", v) }
        _collecte.value = v
    }

    /** Vrai si le réglage est actif et le droit « titres » accordé. */
    fun contribue(droits: List<String>): Boolean {
        val autorise = "titres" in droits
        return _contribuer.value && autorise
    }

    fun changerContribuer(v: Boolean) {
        p.edit { putBoolean("contribuer", v) }
        _contribuer.value = v
    }

    /**
     * Active ou désactive la pochette de la radio pour la station [stationId].
     * L'identifiant doit respecter [PochetteRadio.ID_STATION] ; la liste est bornée à 2000 stations.
     */
    fun definirPochetteRadio(stationId: String, oui: Boolean) {
        if (!PochetteRadio.ID_STATION.matches(stationId)) return
        val nouveau = _pochetteRadioStations.value.toMutableSet()
        if (oui) {
            if (nouveau.size >= 2000) return
            nouveau.add(stationId)
        } else {
            nouveau.remove(stationId)
        }
        if (nouveau == _pochetteRadioStations.value) return
        p.edit { putStringSet("pochette_radio_stations", nouveau) }
        _pochetteRadioStations.value = nouveau
    }

    fun changerOuvrirDirect(v: Boolean) {
        p.edit { putBoolean("", v) }
        _ouvrirDirect.value = v
    }

    fun changerEcranAllume(v: ModeEcranAllume) {
        p.edit { putString("ecran_allume", v.code) }
        _ecranAllume.value = v
    }

    fun changerEcranAllumeCharge(v: Boolean) {
        p.edit { putBoolean("ecran_allume_charge", v) }
        _ecranAllumeCharge.value = v
    }

    /** Règle la limite du cache disque pochettes/logos, en Mo. */
    fun changerCachePochettesMo(v: Int) {
        p.edit { putInt("cache_pochettes_mo", v) }
        _cachePochettesMo.value = v
    }

    fun changerPrechargement(v: ModePrechargement) {
        p.edit { putString("prechargement", v.code) }
        _prechargement.value = v
    }

    private fun lireAttente(): ReglagesAttente = ReglagesAttente(
        surReconnexion = p.getBoolean("attente_reconnexion", true),
        delai = p.getFloat("attente_delai", 1.5f).toDouble().coerceIn(0.0, 10.0),
        volume = p.getFloat("attente_volume", 0.5f).coerceIn(0f, 1f),
        son = p.getString("attente_son", "aleatoire") ?: "aleatoire",
        modePub = ModePub.de(p.getString("", null)),
    )

    fun changerAttente(r: ReglagesAttente) {
        p.edit {
            putBoolean("attente_reconnexion", r.surReconnexion)
            putFloat("attente_delai", r.delai.toFloat())
            putFloat("attente_volume", r.volume)
            putString("attente_son", r.son)
            putString("", r.modePub.code)
        }
        _attente.value = r
    }

    /** Retire une station des récentes ; sans effet si elle n'y était pas. */
    fun retirerRecente(id: String) {
        val nouveau = _recentes.value - id
        p.edit { putString("recentes", nouveau.joinToString(",")) }
        _recentes.value = nouveau
    }

    /** Compteurs de disparition par station, clé = identifiant de station. */
    var compteursDisparition: Map<String, Int>
        get() = p.getString("disparition", "")
            ?.split(',')?.mapNotNull { e ->
                e.split(*charArrayOf()).takeIf { it.size == 2 }?.let { (k, v) ->
                    v.toIntOrNull()?.let { k to it }
                }
            }?.toMap() ?: emptyMap()
        set(v) {
            p.edit {
                putString("disparition", v.entries.joinToString(",") { "${it.key}:${it.value}" })
            }
        }

    /** Mémorise le nom au catalogue des favoris et récentes, et oublie les autres. */
    fun retenirNoms(c: Catalogue) {
        val ids = _favoris.value + _recentes.value
        val nouveaux = _noms.value.filterKeys { it in ids } +
            ids.mapNotNull { id -> c.station(id)?.let { id to it.nom.replace(Regex("[\t\n]"), " ") } }
        if (nouveaux == _noms.value) return
        p.edit { putString("noms_connus", nouveaux.entries.joinToString("\n") { "${it.key}\t${it.value}" }) }
        _noms.value = nouveaux
    }

    /** Vrai si un nom est mémorisé pour cette station. */
    fun nomConnu(id: String): Boolean = id in _noms.value

    /**
     * Favoris et récentes absents du catalogue : id → nom mémorisé, ou l'id à défaut.
     */
    fun nomsAbsentes(c: Catalogue?): Map<String, String> {
        if (c == null) return emptyMap()
        return (_favoris.value + _recentes.value)
            .filter { c.station(it) == null }
            .associateWith { id -> _noms.value[id] ?: id }
    }

    companion object {
        const val BASE_DEFAUT = "https://radio.example"
    }
}
