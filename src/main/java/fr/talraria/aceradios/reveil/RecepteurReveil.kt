package fr.talraria.aceradios.reveil

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import fr.talraria.aceradios.lecture.LancerRadio

/**
 * L'alarme sonne : la station du réveil ([Reveil.station]) démarre en fondu, puis le réveil
 * suivant est programmé.
 */
class RecepteurReveil : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != Reveil.ACTION) return
        Reveil.station(c)?.let { LancerRadio.ecouter(c, it, fondu = true) }
        Reveil.planifier(c)
    }
}
