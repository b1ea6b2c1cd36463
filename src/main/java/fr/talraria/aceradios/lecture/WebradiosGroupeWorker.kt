package fr.talraria.aceradios.lecture

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.CadenceWebradiosGroupe
import fr.talraria.aceradios.coeur.LectureGroupe
import fr.talraria.aceradios.coeur.SiteGroupe
import fr.talraria.aceradios.coeur.WebradiosGroupe
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lit périodiquement les pages des groupes de webradios ([SiteGroupe]) dans un WebView et envoie au site les
 * webradios qui y sont lues.
 */
class WebradiosGroupeWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext.getRadios()
        // Rien à faire tant que l'envoi n'est pas activé ou qu'on n'a pas de jeton pour le site.
        if (!app.webradiosGroupe.actif.value || app.site.jeton() == null) return Result.success()

        for (site in SiteGroupe.entries) {
            // Seconds since the epoch, taken again for each site because each read can last up to
            // 45 s.
            val instant = System.currentTimeMillis() / 1000
            if (!CadenceWebradiosGroupe.aLire(app.webradiosGroupe.derniereTentative(site), instant)) continue
            // The attempt is noted before reading, so a read that throws still counts for aLire
            // and is not repeated on the next run.
            app.webradiosGroupe.noterTentative(site, instant)
            val (lues, erreur) = lireEtEnvoyer(site, instant)
            app.webradiosGroupe.noterResultat(site, instant, lues, erreur)
        }
        return Result.success()
    }

    /**
     * Lit une page avec le WebView et envoie son résultat. Renvoie le nombre de webradios lues et, en cas d'échec, une
     * explication courte.
     */
    private suspend fun lireEtEnvoyer(site: SiteGroupe, instant: Long): Pair<Int, String?> {
        val app = applicationContext.getRadios()
        // La page est lue par un vrai navigateur (WebView), sur le fil principal, avec un délai de 45 s.
        val page = withContext(Dispatchers.Main) {
            LecteurOnairWebView.lire(applicationContext, site.url, 45_000L)
        }
        if (page == null) return 0 to "page non chargée en 45 s"

        return when (val lecture = WebradiosGroupe.lire(page)) {
            is LectureGroupe.Liste -> {
                val reponse = app.site.post(
                    "/api/v1/webradios-groupe.php",
                    WebradiosGroupe.corps(site, instant, lecture.webradios),
                )
                // Only an accepted post reports the number of webradios read.
                if (reponse.ok) lecture.webradios.size to null
                else 0 to "le site répond ${reponse.code}"
            }
            LectureGroupe.Invalide -> 0 to "réponse illisible"
            LectureGroupe.PageCloudflare -> 0 to "page de défi Cloudflare"
            is LectureGroupe.TropPeu -> 0 to "seulement ${lecture.valides} webradios valides"
        }
    }

    companion object {
        private const val NOM = "webradios-groupe"
        /**
         * The worker wakes every 12 hours; aLire then decides, site by site, whether a read is
         * due.
         */
        private const val REVEIL_H = 12L

        fun planifier(context: Context) {
            val demande = PeriodicWorkRequestBuilder<WebradiosGroupeWorker>(REVEIL_H, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NOM,
                ExistingPeriodicWorkPolicy.KEEP, // ne réécrit rien à chaque lancement de l'appli
                demande,
            )
        }

        fun annuler(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NOM)
        }
    }
}
