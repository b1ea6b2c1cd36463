package fr.talraria.aceradios.emissions

import android.content.Context

import fr.talraria.aceradios.coeur.emissions.DerniereEcouteEmission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.MesEmissions
import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.coeur.emissions.Orphelin
import fr.talraria.aceradios.coeur.emissions.RemplacementCatalogue
import fr.talraria.aceradios.coeur.emissions.RepriseEmission
import fr.talraria.aceradios.coeur.emissions.ReprisePodcasts
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.coeur.emissions.SuivisEmissions

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * État observable des émissions suivies et du podcast écouté en dernier, persisté dans le magasin
 * de clés. Chaque mutation réécrit le magasin puis met à jour l'état.
 */
class DepotSuivis internal constructor(
    private val magasin: MagasinCles,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // The default clock is in seconds, which is the unit expected by the 30 s window in
    // noterDerniere.
    constructor(context: Context, horloge: () -> Long = { System.currentTimeMillis() / 1000 }) :
        this(MagasinPreferences(context), horloge)

    // The store is read synchronously at construction, so building this object performs I/O.
    private val _suivis = MutableStateFlow(SuivisEmissions.lire(magasin.lire(CLE)))
    val suivis: StateFlow<List<SuiviEmission>> = _suivis.asStateFlow()

    /** Reflète `suivis.isNotEmpty()`. */
    private val _auMoinsUne = MutableStateFlow(_suivis.value.isNotEmpty())
    val auMoinsUne = _auMoinsUne.asStateFlow()

    /** Le podcast écouté en dernier (partagé entre émissions), ou absent. */
    private val _derniere = MutableStateFlow(RepriseEmission.lire(magasin.lire(CLE_DERNIERE)))
    val derniere: StateFlow<DerniereEcouteEmission?> = _derniere.asStateFlow()

    /** Prend note qu'un podcast vient d'être écouté, horodaté maintenant. Ne réécrit pas si c'est
     * le même épisode noté il y a moins de 30 s. */
    private fun noterDerniere(id: String, episode: String) {
        val note = DerniereEcouteEmission(id, episode, horloge())
        val actuelle = _derniere.value
        // Même épisode déjà noté récemment : on évite de réécrire le magasin.
        if (actuelle?.emission == id && actuelle.episode == episode && note.le - (actuelle.le) < 30) {
            return
        }
        magasin.ecrire(CLE_DERNIERE, RepriseEmission.ecrire(note))
        _derniere.value = note
    }

    /** Le réglage de l'émission [id], ou `null` si elle n'est pas suivie. */
    fun suivi(id: String): SuiviEmission? = _suivis.value.firstOrNull { it.id == id }

    /** Suit l'émission en [mode]. Déjà suivie, son mode est rechoisi via [rechoisi]. */
    fun suivre(id: String, mode: ModeSuivi) = modifier { suivis ->
        if (suivis.any { it.id == id }) {
            // rechoisi runs even when the mode is unchanged, so following again clears cle and
            // resets positionMs to 0.
            suivis.map { if (it.id == id) rechoisi(it, mode) else it }
        } else {
            // A new follow is anchored at the current time and appended at the end of the order.
            suivis + SuiviEmission(id, mode, horloge())
        }
    }

    /** Change le mode de suivi d'une émission déjà suivie. Sans effet si elle n'est pas dans les
     * suivis ni si le mode est déjà le bon. */
    fun changerMode(id: String, mode: ModeSuivi) = modifier { suivis ->
        suivis.map { s -> if (s.id != id || s.mode == mode) s else rechoisi(s, mode) }
    }

    /** Règle le saut arrière de l'émission [id] ([secondes] ramené à 0..120). */
    fun changerSaut(id: String, secondes: Int) = modifier { suivis ->
        suivis.map { if (it.id == id) it.copy(sautDebutS = secondes.coerceIn(0, 120)) else it }
    }

    /** Règle la suppression des blancs de l'émission [id] ([sansBlancs] peut être `null`). */
    fun changerBlancs(id: String, sansBlancs: Boolean?) = modifier { suivis ->
        suivis.map { if (it.id == id) it.copy(sansBlancs = sansBlancs) else it }
    }

    /** Règle la vitesse de lecture de l'émission [id]. */
    fun changerVitesse(id: String, vitesse: Double) = modifier { suivis ->
        suivis.map { if (it.id == id) it.avecVitesse(vitesse) else it }
    }

    /** Marque l'émission [id] prioritaire ou non, horodaté maintenant. */
    fun changerPriorite(id: String, prioritaire: Boolean) = modifier { suivis ->
        suivis.map {
            if (it.id == id) it.avecPriorite(prioritaire, horloge())
            else it
        }
    }

    /** Remet le tableau des suivis tel qu'il était avant une édition. */
    fun restaurer(avant: List<SuiviEmission>) {
        // Going through modifier means restoring an identical list writes nothing.
        modifier { _ -> avant }
    }

    /** Pose le podcast écouté en dernier tel quel. */
    fun fixerDerniere(d: DerniereEcouteEmission) {
        // Written even if identical to the current value, with no 30 s window.
        magasin.ecrire(CLE_DERNIERE, RepriseEmission.ecrire(d))
        _derniere.value = d
    }

    /** Remet le podcast écouté en dernier à ce qu'il était, y compris à « rien » (la clé est alors
     * effacée). */
    fun restaurerDerniere(d: DerniereEcouteEmission?) {
        // Skips the write when nothing changes, including null to null.
        if (d == _derniere.value) return
        magasin.ecrire(
            CLE_DERNIERE,
            if (d != null) {
                RepriseEmission.ecrire(d)
            } else {
                null
            },
        )
        _derniere.value = d
    }

    /** Les émissions orphelines gardées pour la reprise. */
    fun orphelins(): List<Orphelin> =
        ReprisePodcasts.lireOrphelins(magasin.lire(CLE_ORPHELINS))

    /** Écrit la liste entière des orphelins. Liste vide = la clé est effacée. */
    fun garderOrphelins(l: List<Orphelin>) {
        magasin.ecrire(
            CLE_ORPHELINS,
            l.ifEmpty {
                null
            }?.let {
                ReprisePodcasts.ecrireOrphelins(it)
            },
        )
    }

    /** Ajoute [s] tel quel, sauf si l'émission est déjà suivie. */
    fun ajouter(s: SuiviEmission) = modifier { suivis ->
        if (suivis.any { it.id == s.id }) suivis else suivis + s
    }

    /** Cesse de suivre l'émission [id]. */
    fun nePlusSuivre(id: String) = modifier { suivis -> suivis.filter { it.id != id } }

    /** Bouton « Arrêter » des réglages : cesse de suivre l'émission [id]. */
    fun arreter(id: String) = nePlusSuivre(id)

    /** Mémorise la position [ms] (et la durée [dureeMs] si connue) dans l'épisode [episode] de
     * l'émission [id]. */
    fun noterPosition(id: String, episode: String, ms: Long, dureeMs: Long? = null, cle: String? = null) {
        // The position is applied first. The check below reads the updated list, so an id that
        // isn't followed leaves the last-listened podcast untouched.
        modifier { suivis -> suivis.map { if (it.id == id) it.enPosition(episode, ms, cle, dureeMs) else it } }
        // Seule une émission suivie devient le podcast écouté en dernier.
        if (suivi(id) != null) noterDerniere(id, episode)
    }

    /** L'utilisateur a explicitement passé à [episode] de l'émission [id]. */
    fun passer(id: String, episode: String, date: Long?, cle: String? = null) {
        modifier { suivis -> suivis.map { if (it.id == id) it.passer(episode, date, cle) else it } }
        // Unlike noterPosition, this is noted whether or not [id] is followed.
        noterDerniere(id, episode)
    }

    /** L'épisode [episode] de l'émission [id] est allé à sa fin : on le marque écouté. */
    fun termine(id: String, episode: String) =
        modifier { suivis -> suivis.map { if (it.id == id) it.termine(episode) else it } }

    /** Marque ([ecoute] = `true`) ou démarque ([ecoute] = `false`) l'épisode [episode] de
     * l'émission [id]. */
    fun marquer(id: String, episode: String, ecoute: Boolean, cle: String? = null, date: Long? = null) =
        modifier { suivis ->
            suivis.map { if (it.id == id) if (ecoute) it.marqueEcoute(episode, cle) else it.marqueNonEcoute(episode, cle, date) else it }
        }

    /** Déplace l'émission [id] de [decalage] crans dans l'ordre des suivis. */
    fun deplacer(id: String, decalage: Int) = modifier { suivis ->
        MesEmissions.reordonner(suivis, MesEmissions.deplacer(suivis.map { it.id }, id, decalage))
    }

    /** Remplace l'émission [ancienId] par [nouveau], ou la retire si [nouveau] est `null`. Avec un
     * [nouveau], le podcast écouté en dernier est reporté d'après [anciens] et [nouveaux]. */
    fun remplacer(
        ancienId: String,
        nouveau: SuiviEmission?,
        anciens: List<Episode>,
        nouveaux: List<Episode>,
    ) {
        modifier { suivis ->
            if (nouveau != null) {
                RemplacementCatalogue.remplacer(suivis, ancienId, nouveau)
            } else {
                suivis.filterNot { it.id == ancienId }
            }
        }
        // If the show is only removed, ancienId is passed for both ids, but the result is
        // discarded by the takeIf below.
        val idNouveau = nouveau?.id ?: ancienId
        RemplacementCatalogue.derniere(
            _derniere.value, ancienId, idNouveau, anciens, nouveaux,
        )
            ?.takeIf { it != _derniere.value && nouveau != null }?.let {
                magasin.ecrire(CLE_DERNIERE, RepriseEmission.ecrire(it))
                _derniere.value = it
            }
    }

    /** Change le réglage de l'émission [id] d'après [f], persisté. */
    fun transformer(id: String, f: (SuiviEmission) -> SuiviEmission) =
        modifier { suivis -> suivis.map { if (it.id == id) f(it) else it } }

    /** Remplace le réglage de l'émission portant le même identifiant que [nouveau], persisté. Sans
     * effet si l'émission n'est pas suivie — [ajouter] pour l'ajouter. */
    fun remettre(nouveau: SuiviEmission) = modifier { suivis ->
        suivis.map { if (it.id == nouveau.id) nouveau else it }
    }

    /** Change le mode de [s] ; l'ancre [SuiviEmission.depuis] n'est remise à maintenant que pour
     * [ModeSuivi.SUITE_MAINTENANT]. */
    private fun rechoisi(s: SuiviEmission, mode: ModeSuivi): SuiviEmission =
        s.copy(
            mode = mode,
            depuis = if (mode == ModeSuivi.SUITE_MAINTENANT) horloge() else s.depuis,
            enCoursCle = null,
            positionMs = 0L,
        )

    /** Applique [f] aux suivis ; si le résultat diffère, le persiste et le reflète. Synchronisé
     * pour que les cycles lire-calculer-écrire concurrents ne s'entrelacent pas. */
    private fun modifier(f: (List<SuiviEmission>) -> List<SuiviEmission>) = synchronized(this) {
        // The read, compute and write run under one lock, so two concurrent edits can't both start
        // from the same list and have the later write drop the earlier change.
        val avant = _suivis.value
        val apres = f(avant)
        // Structural list equality: a transform that changes nothing, such as an unknown id or the
        // same value, neither rewrites the store nor emits a new state.
        if (apres != avant) {
            // The store is written before the flows change, so an observer never sees a list that
            // hasn't been persisted.
            magasin.ecrire(CLE, SuivisEmissions.ecrire(apres))
            _suivis.value = apres
            // Kept in step with the list here only, so every list change has to go through
            // modifier.
            _auMoinsUne.value = apres.isNotEmpty()
        }
    }

    companion object {
        /** Nom de la clé dans le magasin. */
        const val CLE = "suivis"

        /** Nom de la clé du podcast écouté en dernier (la [DerniereEcouteEmission]). */
        const val CLE_DERNIERE = "derniere_ecoute"

        /** Nom de la clé des orphelins gardés pour la reprise. */
        const val CLE_ORPHELINS = "orphelins_reprise"
    }
}
