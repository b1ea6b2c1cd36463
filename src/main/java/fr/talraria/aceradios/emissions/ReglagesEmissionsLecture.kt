/*
 * Keeps the podcast player's settings in the private "emissions" preferences file and mirrors each
 * one in a StateFlow that is filled once, at construction. Each changer method saves the
 * preference first and then sets the flow, so observers only ever see values that are already
 * stored. Skip lengths go through SautsLecture both when loaded and when changed. A string set
 * remembers which feeds were already offered for adding; it is read again on every call and has no
 * flow.
 */
package fr.talraria.aceradios.emissions

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.emissions.ModePubs
import fr.talraria.aceradios.coeur.emissions.SautsLecture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Préférences émissions : réglages du lecteur et mémoire locale (podcasts déjà
 * proposés).
 */
class ReglagesEmissionsLecture(context: Context) {

    private val p = context.getSharedPreferences("emissions", Context.MODE_PRIVATE)

    /**
     * Property initialisers run in declaration order, so p must stay above this line: lireMode
     * reads it, and moving p lower would leave it null here.
     */
    private val _pubsMode = MutableStateFlow(lireMode())
    val pubsMode: StateFlow<ModePubs> = _pubsMode.asStateFlow()

    private val _blancsFin = MutableStateFlow(p.getBoolean(CLE_BLANCS_FIN, true))
    val blancsFin: StateFlow<Boolean> = _blancsFin.asStateFlow()

    private val _wifiSeulement = MutableStateFlow(p.getBoolean(CLE_WIFI, false))
    val wifiSeulement: StateFlow<Boolean> = _wifiSeulement.asStateFlow()

    private val _tailleMo = MutableStateFlow(p.getInt(CLE_TAILLE, 2048))
    val tailleMo: StateFlow<Int> = _tailleMo.asStateFlow()

    private val _signalementS = MutableStateFlow(p.getInt(CLE_SIGNALEMENT, 30))
    val signalementS: StateFlow<Int> = _signalementS.asStateFlow()

    /**
     * The stored value is passed through SautsLecture.avant on load as well, so a value saved
     * under different rules is cleaned before anyone sees it.
     */
    private val _sautAvantS = MutableStateFlow(SautsLecture.avant(p.getInt(CLE_SAUT_AVANT, 30)))
    val sautAvantS: StateFlow<Int> = _sautAvantS.asStateFlow()

    private val _sautArriereS = MutableStateFlow(SautsLecture.arriere(p.getInt(CLE_SAUT_ARRIERE, 15)))
    val sautArriereS: StateFlow<Int> = _sautArriereS.asStateFlow()

    private val _proposerAjouts = MutableStateFlow(p.getBoolean(CLE_PROPOSER, true))
    val proposerAjouts: StateFlow<Boolean> = _proposerAjouts.asStateFlow()

    fun changerPubsMode(v: ModePubs) {
        p.edit { putString(CLE_PUBS_MODE, v.code) }
        _pubsMode.value = v
    }

    /** Lit le mode, en migrant l'ancienne clé booléenne au besoin. */
    private fun lireMode(): ModePubs {
        // The old boolean is passed only when its key exists, otherwise null, so ModePubs.lire can
        // tell a missing old key from a stored false.
        val existant = ModePubs.lire(
            p.getString(CLE_PUBS_MODE, null),
            if (p.contains(CLE_PUBS_AUTO)) p.getBoolean(CLE_PUBS_AUTO, true) else null,
        )
        // A single edit writes the resolved code and removes the old key, so the next start finds
        // only CLE_PUBS_MODE and skips this branch.
        if (p.contains(CLE_PUBS_AUTO)) p.edit { putString(CLE_PUBS_MODE, existant.code).remove(CLE_PUBS_AUTO) }
        return existant
    }

    fun changerBlancsFin(v: Boolean) {
        p.edit { putBoolean(CLE_BLANCS_FIN, v) }
        _blancsFin.value = v
    }

    fun changerWifiSeulement(v: Boolean) {
        p.edit { putBoolean(CLE_WIFI, v) }
        _wifiSeulement.value = v
    }

    fun changerTailleMo(v: Int) {
        p.edit { putInt(CLE_TAILLE, v) }
        _tailleMo.value = v
    }

    fun changerSignalementS(v: Int) {
        p.edit { putInt(CLE_SIGNALEMENT, v) }
        _signalementS.value = v
    }

    fun changerSautAvantS(v: Int) {
        // The value is cleaned before saving, so the stored value and the published value stay
        // equal.
        val nettoye = SautsLecture.avant(v)
        p.edit { putInt(CLE_SAUT_AVANT, nettoye) }
        _sautAvantS.value = nettoye
    }

    fun changerSautArriereS(v: Int) {
        val nettoye = SautsLecture.arriere(v)
        p.edit { putInt(CLE_SAUT_ARRIERE, nettoye) }
        _sautArriereS.value = nettoye
    }

    fun changerProposerAjouts(v: Boolean) {
        p.edit { putBoolean(CLE_PROPOSER, v) }
        _proposerAjouts.value = v
    }

    /** Mémoire locale : ce podcast a-t-il déjà été proposé à l'ajout ? */
    fun dejaPropose(flux: String): Boolean =
        flux in (p.getStringSet(CLE_PROPOSES, emptySet()) ?: emptySet())

    fun marquerPropose(flux: String) {
        // The set returned by getStringSet must not be modified, so it is copied first; adding a
        // feed that is already present leaves the set unchanged.
        val ensemble = (p.getStringSet(CLE_PROPOSES, emptySet()) ?: emptySet()).toMutableSet()
        ensemble.add(flux)
        p.edit { putStringSet(CLE_PROPOSES, ensemble) }
    }

    companion object {
        const val CLE_PUBS_MODE = "pubs_mode"

        /** Ancienne clé booléenne, migrée vers [CLE_PUBS_MODE]. */
        const val CLE_PUBS_AUTO = "pubs_auto"
        const val CLE_BLANCS_FIN = "blancs_fin"
        const val CLE_WIFI = "wifi_seulement"
        const val CLE_TAILLE = "cache_mo"
        const val CLE_SIGNALEMENT = "signalement_s"
        const val CLE_SAUT_AVANT = "saut_avant_s"
        const val CLE_SAUT_ARRIERE = "saut_arriere_s"
        const val CLE_PROPOSER = "proposer_ajouts"
        const val CLE_PROPOSES = "flux_proposes"

        /**
         * These are the values offered for signalementS; the default of 30 read at construction is
         * one of them.
         */
        val SIGNALEMENTS_S = listOf(15, 30, 45, 60)
    }
}
