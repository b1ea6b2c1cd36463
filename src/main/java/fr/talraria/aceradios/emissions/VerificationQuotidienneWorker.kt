/*
 * Runs a daily WorkManager job that asks the app's emission service to check followed shows.
 * planifier registers the job under one unique name, and annuler cancels it by that same name, so
 * both must share NOM.
 */
package fr.talraria.aceradios.emissions

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.aceradios.getRadios
import java.util.concurrent.TimeUnit

class VerificationQuotidienneWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        getRadios(applicationContext).emissions.verifierSuivies()
        // No result of the check is inspected: the run is reported as successful once
        // verifierSuivies returns.
        return Result.success()
    }

    companion object {
        /**
         * Unique work name. Changing it would leave an already enqueued job out of reach of
         * annuler.
         */
        private const val NOM = "emissions-verification"

        /**
         * Vérification toutes les 24 h (réseau requis). Idempotent : le
         * travail déjà planifié est conservé.
         */
        fun planifier(context: Context) {
            val requete = PeriodicWorkRequestBuilder<VerificationQuotidienneWorker>(24, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NOM, ExistingPeriodicWorkPolicy.KEEP, requete,
            )
        }

        fun annuler(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NOM)
        }
    }
}
