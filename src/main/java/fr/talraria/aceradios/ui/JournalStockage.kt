package fr.talraria.aceradios.ui

import android.os.Environment
import android.os.StatFs

/** Le contexte joint au journal du préchargement : place libre et mémoire du processus. */
object JournalStockage {
    fun texte(): String {
        val libreMo = runCatching { StatFs(Environment.getDataDirectory().path).availableBytes / 1_048_576 }
            .getOrNull()
        val rt = Runtime.getRuntime()
        return "stockage libre ${libreMo ?: "?"} Mo, mémoire ${(rt.totalMemory() - rt.freeMemory()) / 1_048_576}" +
            "/${rt.maxMemory() / 1_048_576} Mo"
    }
}
