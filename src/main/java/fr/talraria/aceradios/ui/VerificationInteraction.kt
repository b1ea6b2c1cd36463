/*
 * Takes a one-shot snapshot of device settings that affect background behaviour and turns each
 * into a labelled result. executerPour queries system services and returns five results in a fixed
 * order: notifications, network, battery, exact alarms and screen lock, each graded BON, INFO or
 * ATTENTION.
 */
package fr.talraria.aceradios.ui

import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import fr.talraria.aceradios.donnees.NotificationVerification

/** Gravité d'un point relevé par [VerificationInteraction]. */
enum class EtatVerification { BON, INFO, ATTENTION }

/** Relevé, en lecture seule, de l'état de l'appareil qui gêne l'appli en arrière-plan. */
object VerificationInteraction {
    data class Resultat(val etat: EtatVerification, val etiquette: String, val detail: String)

    fun executerPour(c: Context): List<Resultat> {
        val notifications = NotificationVerification.autorisee(c)
        /**
         * Null when the service is missing or no network is active, which counts as no connection.
         */
        val reseau = c.getSystemService(ConnectivityManager::class.java)?.let { cm ->
            cm.getNetworkCapabilities(cm.activeNetwork)
        }
        val energie = c.getSystemService(PowerManager::class.java)
        val alarmes = c.getSystemService(AlarmManager::class.java)
        /**
         * A missing PowerManager or AlarmManager is graded as if the permission were absent.
         * Before API 31 exact alarms need no grant and canScheduleExactAlarms does not exist, so
         * they count as allowed. The lock entry is always INFO; only its text changes.
         */
        return listOf(
            if (notifications) Resultat(EtatVerification.BON, "Notifications", "Autorisées.")
            else Resultat(EtatVerification.ATTENTION, "Notifications", "Coupées : ni lecteur ni rappels dans la barre d'état."),
            when {
                reseau == null -> Resultat(EtatVerification.ATTENTION, "Réseau", "Aucune connexion.")
                // A network lacking NOT_METERED, such as mobile data, is only informational, not a
                // warning.
                !reseau.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ->
                    Resultat(EtatVerification.INFO, "Réseau", "Connexion facturée à l'usage (données mobiles).")
                else -> Resultat(EtatVerification.BON, "Réseau", "Connexion non facturée.")
            },
            if (energie?.isIgnoringBatteryOptimizations(c.packageName) == true)
                Resultat(EtatVerification.BON, "Batterie", "L'appli n'est pas freinée en arrière-plan.")
            else Resultat(EtatVerification.INFO, "Batterie", "Optimisation active : Android peut couper l'appli en arrière-plan."),
            if (Build.VERSION.SDK_INT < 31 || alarmes?.canScheduleExactAlarms() == true)
                Resultat(EtatVerification.BON, "Alarmes exactes", "Permises : le réveil sonne à l'heure.")
            else Resultat(EtatVerification.ATTENTION, "Alarmes exactes", "Refusées : le réveil peut sonner en retard."),
            Resultat(
                EtatVerification.INFO, "Verrouillage",
                if (c.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true) "Écran verrouillé par un code."
                else "Aucun verrouillage de l'écran.",
            ),
        )
    }
}
