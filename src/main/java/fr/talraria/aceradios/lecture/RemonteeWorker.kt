/*
 * Processes the pending remontées in the background through WorkManager. doWork builds a
 * TraiteurRemontees from the app's radios, giving it the stock, the site's send method and a
 * callback that schedules this same worker again, then turns its outcome into a WorkManager
 * result. planifier queues a one-time request under a single unique name, with a network
 * requirement and exponential backoff.
 */
package fr.talraria.aceradios.lecture

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.donnees.StockFileRemontees
import java.util.concurrent.TimeUnit

// Worker WorkManager unique : se replanifie lui-même + backoff exponentiel de WorkManager.
class RemonteeWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val radios = getRadios(applicationContext)
        // The cast requires radios.remontees to be a StockFileRemontees, or doWork throws
        // ClassCastException.
        val traiteur = TraiteurRemontees(
            stock = radios.remontees as StockFileRemontees,
            envoyer = radios.site::remonter,
            planifier = { delai -> planifier(applicationContext, delai) },
        )
        return when (traiteur.traiter()) {
            IssueRemontees.TERMINE -> Result.success()
            // Returning retry hands the delay to WorkManager: with the 30-second exponential
            // criteria, later attempts wait about 30 s, then 60 s, then 120 s.
            IssueRemontees.REESSAYER_PLUS_TARD -> Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_NAME = "remontee"

        // Travail unique : APPEND_OR_REPLACE enchaîne la nouvelle demande derrière
        // celle en cours, ou la remplace si elle a échoué ou été annulée.
        fun planifier(context: Context, delaiSecondes: Long = 0) {
            // With the default delay of 0, the work runs as soon as a network connection is
            // available.
            val requete = OneTimeWorkRequest.Builder(RemonteeWorker::class.java)
                .setInitialDelay(delaiSecondes, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                requete,
            )
        }
    }
}
