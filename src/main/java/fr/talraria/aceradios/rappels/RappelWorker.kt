package fr.talraria.aceradios.rappels

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Déclenche un rappel au moment prévu : affiche la notification, puis retire le
// rappel de la liste (il est consommé).
class RappelWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a station, nothing is shown or removed and the work fails.
        val station = inputData.getString(STATION) ?: return Result.failure()
        // A missing start gives 0, so the removed key is then station|0.
        val debut = inputData.getLong(DEBUT, 0)
        NotificationRappel.afficher(applicationContext, station, inputData.getString(NOM).orEmpty(),
            inputData.getString(TITRE).orEmpty(), debut)
        // Removal comes after display: the bell turns off only once the notification has been
        // posted.
        RappelsEmission.retirer(applicationContext, station, debut)
        return Result.success()
    }

    companion object {
        const val STATION = "station"
        const val NOM = "nom"
        const val TITRE = "titre"
        const val DEBUT = "debut"
    }
}
