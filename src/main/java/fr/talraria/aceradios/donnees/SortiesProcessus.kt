/*
 * Reads at startup the latest process exit the system recorded and, when it was a crash, a native
 * crash, an ANR or a low-memory kill, writes a formatted entry to JournalPlantages. The timestamp
 * of the exit already logged is kept in the "plantages" preferences so the same exit is never
 * logged twice.
 */
package fr.talraria.aceradios.donnees

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.Plantages

/**
 * Relève, au démarrage, la dernière sortie anormale du processus (plantage, ANR, manque de
 * mémoire) que le système a gardée, et la note dans [JournalPlantages] une seule fois.
 */
object SortiesProcessus {

    private val ANORMALES = mapOf(
        ApplicationExitInfo.REASON_CRASH to "plantage",
        ApplicationExitInfo.REASON_CRASH_NATIVE to "plantage natif",
        ApplicationExitInfo.REASON_ANR to "ne répondait plus (ANR)",
        ApplicationExitInfo.REASON_LOW_MEMORY to "arrêt par manque de mémoire",
    )

    fun relever(c: Context) {
        // The exit history API exists only from Android 11 (API 30); older systems log nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = c.getSystemService(ActivityManager::class.java) ?: return
        // Asks for at most one record, the most recent exit of this package.
        val sortie = am.getHistoricalProcessExitReasons(c.packageName, 0, 1).firstOrNull() ?: return
        val motif = ANORMALES[sortie.reason] ?: return
        // La même sortie reste listée par le système : on ne la note qu'une fois.
        val prefs = c.getSharedPreferences("plantages", Context.MODE_PRIVATE)
        // An exit at or before the saved timestamp was already logged; with nothing saved, 0 lets
        // any exit through.
        if (prefs.getLong("sortie_relevee", 0L) >= sortie.timestamp) return
        JournalPlantages.noterSortie(
            c,
            Plantages.formater(
                sortie.timestamp, "2026.12.01.3", JournalPlantages.appareil(),
                "sortie : $motif", sortie.description.orEmpty(),
            ),
        )
        prefs.edit { putLong("sortie_relevee", sortie.timestamp) }
    }
}
