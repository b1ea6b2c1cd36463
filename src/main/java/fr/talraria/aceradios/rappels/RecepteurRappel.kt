package fr.talraria.aceradios.rappels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import fr.talraria.aceradios.lecture.LancerRadio

/** Le bouton « Écouter » d'un rappel d'émission : lance sa station. */
class RecepteurRappel : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != NotificationRappel.ACTION_ECOUTER) return
        val station = intent.getStringExtra(NotificationRappel.EXTRA_STATION)?.ifBlank { null } ?: return
        LancerRadio.ecouter(c, station)
    }
}
