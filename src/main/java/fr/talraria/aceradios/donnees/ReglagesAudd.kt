/*
 * Stores the AudD settings in the private "audd" preferences and publishes them as an EtatAudd
 * StateFlow, which every setter refreshes by rereading through lire(). The key in use is chosen
 * anew on each cle() call from the phone key and the account key, and any change of that key bumps
 * "version_cle" so observers of etat can tell.
 */
package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.CleAudd
import fr.talraria.aceradios.coeur.CleCompte
import fr.talraria.aceradios.coeur.PolitiqueReconnaissance
import fr.talraria.aceradios.coeur.ServiceCompte
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Réglages AudD (préférences « audd ») : la clé saisie sur le téléphone, le plafond mensuel et
 * le compteur du mois. La clé effective suit [CleAudd.choisir] : celle du téléphone, sinon celle
 * du compte ([ClesCompte]).
 */
class ReglagesAudd(contexte: Context, private val clesCompte: ClesCompte) {

    private val p = contexte.getSharedPreferences("audd", Context.MODE_PRIVATE)

    /**
     * Read once at construction, so an account key already held by clesCompte appears masked from
     * the start.
     */
    private val _etat = MutableStateFlow(lire())
    val etat: StateFlow<EtatAudd> = _etat.asStateFlow()

    /** La clé à utiliser, ou `null` : AudD est alors désactivé. */
    fun cle(): String? = CleAudd.choisir(p.getString("cle", null), clesCompte.gardee(ServiceCompte.AUDD))?.first

    /** Relit la clé du compte ([forcer] : même si celle gardée est encore fraîche). */
    suspend fun actualiserCompte(forcer: Boolean = false) {
        val avant = clesCompte.gardee(ServiceCompte.AUDD)
        val apres = clesCompte.cle(ServiceCompte.AUDD, forcer)
        // Only a differing account key bumps the counter, e.g. 3 becomes 4; a refresh that returns
        // the same key leaves it alone.
        if (apres != avant) p.edit { putInt("version_cle", p.getInt("version_cle", 0) + 1) }
        _etat.value = lire()
    }

    /** Enregistre la clé du téléphone ; une clé vide l'efface. */
    fun changerCle(cle: String) {
        // Trimmed first, so a key made only of spaces is removed instead of stored.
        val k = cle.trim()
        p.edit {
            if (k.isEmpty()) remove("cle") else putString("cle", k)
            putInt("version_cle", p.getInt("version_cle", 0) + 1)
        }
        _etat.value = lire()
    }

    fun changerPlafond(n: Int) {
        // A negative cap is stored as 0.
        p.edit { putInt("plafond", n.coerceAtLeast(0)) }
        _etat.value = lire()
    }

    /** Le compteur d'envois du [mois] (« yyyy-MM »). */
    fun noterCompteur(mois: String, compte: Int) {
        // Month and count go in one edit, so a reader never sees one without the other.
        p.edit { putString("mois", mois); putInt("compte", compte) }
        _etat.value = lire()
    }

    private fun lire() = EtatAudd(
        cleEnregistree = !p.getString("cle", null).isNullOrBlank(),
        plafond = p.getInt("plafond", PolitiqueReconnaissance.PLAFOND_DEFAUT),
        mois = p.getString("mois", null).orEmpty(),
        compte = p.getInt("compte", 0),
        versionCle = p.getInt("version_cle", 0),
        cleCompteMasquee = clesCompte.gardee(ServiceCompte.AUDD)?.let(CleCompte::masquer),
    )
}
