package fr.talraria.aceradios.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import fr.talraria.aceradios.radios

/**
 * Reçoit l'application choisie dans le sélecteur système et la retient comme
 * dernière application utilisée.
 */
class ReceptionChoix : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val composant = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
            ?: return // aucun composant choisi : il n'y a rien à retenir
        // Only the package name is kept. The class name of the chosen component is dropped.
        context.radios.reglages.changerDerniereAppli(composant.packageName)
    }
}
