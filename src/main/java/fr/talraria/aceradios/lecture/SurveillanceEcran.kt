package fr.talraria.aceradios.lecture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import fr.talraria.aceradios.coeur.ContextePrechargement

/**
 * Surveille l'allumage de l'écran : note depuis quand il est allumé et signale chaque
 * transition à [surChangement]. Fournit le [ContextePrechargement] courant.
 */
internal class SurveillanceEcran(
    private val contexte: Context,
    private val surChangement: (allume: Boolean) -> Unit,
) {
    private val pm = contexte.getSystemService(PowerManager::class.java)

    /** Instant ([SystemClock.elapsedRealtime]) depuis lequel l'écran est allumé, ou null. */
    @Volatile
    var allumeDepuisMs: Long? = null
        private set

    /** État réel de l'écran ; considéré allumé si la lecture échoue. */
    val allume: Boolean get() = runCatching { pm!!.isInteractive }.getOrDefault(true)

    private var inscrit = false
    private val recepteur = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Any action other than SCREEN_ON is treated as screen off.
            val allume = i.action == Intent.ACTION_SCREEN_ON
            if (allume) {
                // Each SCREEN_ON resets the start time; SCREEN_OFF leaves the last value in place.
                allumeDepuisMs = SystemClock.elapsedRealtime()
                GestesUtilisateur.noter()
            }
            surChangement(allume)
        }
    }

    /** Enregistre le receiver des transitions d'écran ; si l'écran est déjà allumé,
     *  initialise [allumeDepuisMs] s'il ne l'est pas encore. */
    fun demarrer() {
        if (inscrit) return
        // Keeps an earlier start time when demarrer runs again after arreter.
        if (allume) allumeDepuisMs = allumeDepuisMs ?: SystemClock.elapsedRealtime()
        val filtre = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        ContextCompat.registerReceiver(
            contexte, recepteur, filtre, ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        inscrit = true
    }

    fun arreter() {
        if (!inscrit) return
        inscrit = false
        // Unregister failures are ignored; inscrit is already false, so demarrer can register
        // again.
        runCatching { contexte.unregisterReceiver(recepteur) }
    }

    /** Contexte de préchargement courant. */
    fun contexte(androidAuto: Boolean) = ContextePrechargement(
        ecranAllume = allume,
        ecranAllumeDepuisMs = allumeDepuisMs,
        androidAuto = androidAuto,
        dernierSuivantMs = GestesUtilisateur.dernierSuivantMs,
        dernierGesteMs = GestesUtilisateur.dernierGesteMs,
    )
}
