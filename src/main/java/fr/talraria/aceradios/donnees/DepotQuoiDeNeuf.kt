package fr.talraria.aceradios.donnees

import android.content.Context
import android.content.SharedPreferences
import fr.talraria.aceradios.coeur.DecisionQuoiDeNeuf
import fr.talraria.aceradios.coeur.PointNouveaute
import fr.talraria.aceradios.coeur.QuoiDeNeuf
import fr.talraria.aceradios.coeur.VersionNouveautes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Le « quoi de neuf » : lit `assets/nouveautes.json` et mémorise la dernière version vue
 * pour ne surligner que le neuf.
 */
class DepotQuoiDeNeuf(private val contexte: Context) {
    private val prefs = contexte.getSharedPreferences("quoi-de-neuf", Context.MODE_PRIVATE)

    /** Version courante — le suffixe `-debug` des builds de dev est gommé. */
    val actuelle: String = "2026.12.01.3".removeSuffix("-debug")

    /** L'historique des nouveautés, lu une seule fois depuis les assets. */
    val versions: List<VersionNouveautes> by lazy {
        // A missing or unreadable asset gives null text to QuoiDeNeuf.lire instead of throwing.
        val texte = runCatching {
            contexte.assets.open("nouveautes.json").bufferedReader().use { it.readText() }
        }.getOrNull()
        QuoiDeNeuf.lire(texte)
    }

    private val _annonce = MutableStateFlow<DecisionQuoiDeNeuf.Annoncer?>(null)

    /** Non nul tant qu'une annonce est à montrer (effacée via [marquerVu]). */
    val annonce: StateFlow<DecisionQuoiDeNeuf.Annoncer?> = _annonce.asStateFlow()

    init {
        when (val decision = QuoiDeNeuf.decider(versions, prefs.getString(VUE, null), actuelle)) {
            is DecisionQuoiDeNeuf.Annoncer -> _annonce.value = decision
            DecisionQuoiDeNeuf.PremierLancement,
            DecisionQuoiDeNeuf.Rien -> if (prefs.getString(VUE, null) != actuelle) marquerVu()
        }
    }

    /** Mémorise la version courante comme vue et efface l'annonce. */
    fun marquerVu() {
        // apply writes asynchronously; the flow is cleared right away.
        prefs.edit().putString(VUE, actuelle).apply()
        _annonce.value = null
    }

    fun recents(): List<PointNouveaute> = QuoiDeNeuf.recents(versions, actuelle)

    fun aVerifier(): List<String> = QuoiDeNeuf.aVerifier(versions, actuelle)

    companion object {
        // Preference key of the last seen version; renaming it loses that value for every install.
        const val VUE = "vue"
    }
}
