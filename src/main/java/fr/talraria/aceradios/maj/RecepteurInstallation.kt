/*
 * Turns the install status broadcast into an update outcome: a pending user action marks the
 * update as waiting and opens the system confirmation screen, and every other status ends it
 * through miseAJour.fin with a message.
 */
package fr.talraria.aceradios.maj

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import fr.talraria.aceradios.getRadios

/**
 * Reçoit le résultat de l'installation demandée au PackageInstaller par la mise à jour.
 * S'il faut une confirmation de l'utilisateur, lance la demande correspondante.
 */
class RecepteurInstallation : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val maj = context.getRadios().miseAJour
        // A broadcast without a status reads as STATUS_FAILURE and falls to the last branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The class-typed getParcelableExtra exists only from API 33, so older versions
                // use the deprecated form.
                val demande = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (demande != null) {
                    maj.attenteConfirmation()
                    // The receiver's context is not an activity, so starting the confirmation
                    // screen requires FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(demande.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    maj.fin("Installation impossible : confirmation indisponible.")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> maj.fin("Mise à jour installée.")
            PackageInstaller.STATUS_FAILURE_ABORTED -> maj.fin("Mise à jour annulée.")
            else -> {
                // Android's own explanation is shown when present, otherwise a generic one.
                val pourquoi = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "erreur inconnue"
                maj.fin("Mise à jour refusée par Android : $pourquoi.")
            }
        }
    }
}
