package fr.talraria.aceradios.mymusic

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Envoie les listes à acé myMusic par diffusion ordonnée vers son récepteur, que myMusic réserve
 * aux détenteurs de [PERMISSION]. myMusic répond par le code de résultat (accepté si
 * `RESULT_OK`) et les extras [EXTRA_TROUVES] et [EXTRA_MOTIF].
 */
class DiffuseurAndroid(context: Context) : DiffuseurListes {

    private val contexte = context.applicationContext

    override fun recepteur(): ComponentName? =
        contexte.packageManager.queryBroadcastReceivers(Intent(ACTION), 0).firstOrNull()
            ?.activityInfo?.let { ComponentName(it.packageName, it.name) }

    override fun permissionAccordee(): Boolean =
        ContextCompat.checkSelfPermission(contexte, PERMISSION) == PackageManager.PERMISSION_GRANTED

    override fun envoyer(liste: ListeDemandee, rappel: (Reponse) -> Unit) {
        val cible = recepteur() ?: return rappel(Reponse.refusee(MOTIF_ABSENTE))
        val demande = Intent(ACTION).setComponent(cible).putExtra(EXTRA_LISTE, Json.encodeToString(liste))
        val reponse = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val extras = getResultExtras(false)
                rappel(
                    if (resultCode == Activity.RESULT_OK) Reponse(true, extras?.getInt(EXTRA_TROUVES) ?: 0)
                    else Reponse.refusee(extras?.getString(EXTRA_MOTIF) ?: "sans_reponse"),
                )
            }
        }
        // Sans réponse de myMusic, le code initial vaut refus.
        contexte.sendOrderedBroadcast(demande, null, reponse, null, Activity.RESULT_CANCELED, null, null)
    }

    companion object {
        const val ACTION = "fr.talraria.acemymusic.action.PROPOSER_LISTE"
        const val PERMISSION = "fr.talraria.acemymusic.permission.PROPOSER_LISTES"
        const val EXTRA_LISTE = "liste"
        const val EXTRA_TROUVES = "nombre_trouves"
        const val EXTRA_MOTIF = "motif"
        const val MOTIF_ABSENTE = "absente"
    }
}
