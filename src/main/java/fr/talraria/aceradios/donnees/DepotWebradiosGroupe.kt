package fr.talraria.aceradios.donnees

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.SiteGroupe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Le réglage du suivi des sites du groupe, et la trace de ses derniers passages. */
class DepotWebradiosGroupe(context: Context) {

    private val p: SharedPreferences =
        context.getSharedPreferences("webradios-groupe", Context.MODE_PRIVATE)

    /**
     * When never set, the tracking is on.
     */
    private val _actif = MutableStateFlow(p.getBoolean(ACTIF, true))
    val actif: StateFlow<Boolean> = _actif.asStateFlow()

    /** Où en est chaque site : « pas encore lu », la date et le nombre, ou l'échec. */
    private val _resume = MutableStateFlow(construireResume())
    val resume: StateFlow<List<String>> = _resume.asStateFlow()

    fun changer(v: Boolean) {
        p.edit { putBoolean(ACTIF, v) }
        _actif.value = v
    }

    /** Moment de la dernière tentative de lecture de ce site. */
    fun derniereTentative(site: SiteGroupe): Long = p.getLong("${site.code}:tentative", 0)

    /** Mémorise le moment de la tentative, réussie ou non. */
    fun noterTentative(site: SiteGroupe, maintenant: Long) {
        // Attempts use their own key, so a failed read leaves the summary unchanged. The summary
        // is not rebuilt here.
        p.edit { putLong("${site.code}:tentative", maintenant) }
    }

    fun noterResultat(site: SiteGroupe, maintenant: Long, nombre: Int, erreur: String?) {
        p.edit {
            putLong("${site.code}:date", maintenant)
            putInt("${site.code}:nombre", nombre)
            // A null error removes the key, so a success clears an earlier failure message.
            putString("${site.code}:erreur", erreur)
        }
        _resume.value = construireResume()
    }

    private fun construireResume(): List<String> = SiteGroupe.entries.map { s ->
        val date = p.getLong("${s.code}:date", 0)
        val nom = if (s == SiteGroupe.NRJ) "NRJ" else "Chérie FM"
        when {
            // The default of 0 means no result was ever recorded, even if attempts were noted.
            date <= 0 -> "$nom : pas encore lu"
            else -> {
                // Dates are stored in seconds and Date needs milliseconds, so 1700000000 becomes
                // 1700000000000.
                val quand = SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(Date(date * 1000))
                val erreur = p.getString("${s.code}:erreur", null)
                if (erreur != null) "$nom : $quand, échec ($erreur)"
                else "$nom : $quand, ${p.getInt("${s.code}:nombre", 0)} webradios"
            }
        }
    }

    companion object {
        const val ACTIF = "actif"
    }
}
