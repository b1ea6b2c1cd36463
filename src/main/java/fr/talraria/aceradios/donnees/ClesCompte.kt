/*
 * Keeps one account key state per ServiceCompte. The states are loaded from the "cles_compte"
 * preferences at construction and written back by noter on every change. cle asks
 * CleCompte.decider whether the stored state is enough; when it is not, it calls the site and
 * folds the answer in with CleCompte.appliquer. All changes happen under the etats monitor and end
 * with publier, which rebuilds the masked vues. A generation counter, bumped by oublier, lets a
 * request that started before a reset drop its answer instead of writing it back.
 */
package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.CleCompte
import fr.talraria.aceradios.coeur.DecisionCle
import fr.talraria.aceradios.coeur.EtatCle
import fr.talraria.aceradios.coeur.ServiceCompte
import fr.talraria.aceradios.coeur.StatutCle
import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import fr.talraria.aceradios.reseau.ClientSite
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Les clés de service que le compte de l'utilisateur garde sur le site ([ServiceCompte]) :
 * demandées par l'appareil enrôlé selon [CleCompte.decider], gardées dans les préférences
 * « cles_compte » avec leur état, et montrées par [vues].
 *
 * [clientSite] donne le client du site au moment de la demande seulement.
 */
class ClesCompte(
    contexte: Context,
    private val appareil: Appareil,
    private val clientSite: () -> ClientSite,
) {
    private val p = contexte.getSharedPreferences("cles_compte", Context.MODE_PRIVATE)
    private val verrou = Mutex()

    /**
     * Filled before _vues, whose initializer reads etats and enCours, so this declaration order
     * must stay.
     */
    private val etats = ServiceCompte.entries.associateWith(::lire).toMutableMap()
    /**
     * Services whose site request is running, shown in each view and always cleared in the finally
     * of cle, even when the request throws.
     */
    private val enCours = mutableSetOf<ServiceCompte>()
    private var generation = 0

    private val _vues = MutableStateFlow(vuesActuelles())
    /** L'état de la clé de chaque service, clé masquée. */
    val vues: StateFlow<Map<ServiceCompte, VueCleCompte>> = _vues.asStateFlow()

    /** La clé du compte déjà reçue pour [service], sans appel au site. */
    fun gardee(service: ServiceCompte): String? = synchronized(etats) { etats[service]?.cle }

    /**
     * La clé du compte pour [service] : gardée si [CleCompte.decider] le permet, sinon demandée
     * au site avec le jeton de l'appareil ([forcer] passe outre le cache d'un jour).
     */
    suspend fun cle(service: ServiceCompte, forcer: Boolean = false): String? = verrou.withLock {
        // The single mutex serialises every cle call whatever the service, so at most one site
        // request runs at a time.
        val infos = appareil.infos.value
        val maintenant = System.currentTimeMillis()
        // Generation and state are read together so the answer can later be matched against the
        // generation it was asked under.
        val (gen, etat) = synchronized(etats) { generation to etats.getValue(service) }
        // A Garder decision may carry a revised state; it is written only when it differs and no
        // oublier happened since the read.
        when (val d = CleCompte.decider(etat, service, infos != null, infos?.droits.orEmpty(), maintenant, forcer)) {
            is DecisionCle.Garder -> synchronized(etats) { if (d.etat != etat && gen == generation) noter(service, d.etat) }
            DecisionCle.Demander -> {
                // Marked and published before the call so the views show the request as in
                // progress.
                synchronized(etats) { enCours += service }
                publier()
                try {
                    val site = clientSite()
                    val r = site.get(site.base + service.chemin, avecJeton = true)
                    val erreur = texte(objet(analyser(r.corps)), "erreur")
                    // The time is taken again because the request may have lasted; appliquer gets
                    // the status, the body, the parsed "erreur" field and the Retry-After of the
                    // answer.
                    val nouvel = CleCompte.appliquer(etat, r.code, r.corps, erreur, r.retryAfter, System.currentTimeMillis())
                    // If oublier ran during the request, the generation no longer matches and the
                    // answer is dropped.
                    synchronized(etats) { if (gen == generation) noter(service, nouvel) }
                } finally {
                    synchronized(etats) { enCours -= service }
                    publier()
                }
            }
        }
        // Reads the current state rather than the local one, so a key reset by oublier meanwhile
        // is not returned.
        synchronized(etats) { etats.getValue(service).cle }
    }

    /** Oublie toutes les clés reçues et leurs états (appareil délié). */
    fun oublier() {
        synchronized(etats) {
            // Bumped first so any cle still in flight discards its answer.
            generation++
            p.edit(commit = true) { clear() }
            for (s in ServiceCompte.entries) etats[s] = EtatCle()
            publier()
        }
    }

    /**
     * Callers hold the etats monitor. Keys are prefixed with service.code, and absent timestamps
     * are removed so lire gives null back rather than 0.
     */
    private fun noter(service: ServiceCompte, etat: EtatCle) {
        etats[service] = etat
        val c = service.code
        p.edit {
            putString("${c}_statut", etat.statut?.code)
            putString("${c}_cle", etat.cle)
            etat.recupereLe?.let { putLong("${c}_recupere", it) } ?: remove("${c}_recupere")
            etat.verifieLe?.let { putLong("${c}_verifie", it) } ?: remove("${c}_verifie")
            putLong("${c}_prochain", etat.prochainEssai)
        }
        publier()
    }

    private fun lire(service: ServiceCompte): EtatCle {
        val c = service.code
        return EtatCle(
            statut = StatutCle.de(p.getString("${c}_statut", null)),
            cle = p.getString("${c}_cle", null),
            recupereLe = if (p.contains("${c}_recupere")) p.getLong("${c}_recupere", 0L) else null,
            verifieLe = if (p.contains("${c}_verifie")) p.getLong("${c}_verifie", 0L) else null,
            prochainEssai = p.getLong("${c}_prochain", 0L),
        )
    }

    /**
     * Keys leave this class only masked by CleCompte.masquer; callers hold etats, as publier does.
     */
    private fun vuesActuelles(): Map<ServiceCompte, VueCleCompte> = etats.mapValues { (s, e) ->
        VueCleCompte(e.statut, e.cle?.let(CleCompte::masquer), e.recupereLe, e.verifieLe, e.prochainEssai, s in enCours)
    }

    private fun publier() {
        _vues.value = synchronized(etats) { vuesActuelles() }
    }
}
