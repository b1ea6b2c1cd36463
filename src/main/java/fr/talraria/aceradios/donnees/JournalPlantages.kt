package fr.talraria.aceradios.donnees

import android.content.Context
import android.os.Build
import fr.talraria.aceradios.coeur.Plantages
import java.io.File

/**
 * Journal des plantages, en fichiers texte : deux fichiers écrasés à chaque fois, la dernière
 * exception et la dernière sortie.
 *
 * Tout passe par un tampon `.tmp` puis un `renameTo`.
 */
object JournalPlantages {

    private const val DOSSIER = "plantages"
    private const val EXCEPTION = "derniere-exception.txt"
    private const val SORTIE = "derniere-sortie.txt"

    private fun dossier(c: Context) = File(c.filesDir, DOSSIER).apply { mkdirs() }

    /**
     * Installe un gestionnaire d'exceptions non attrapées qui note la trace puis délègue au
     * gestionnaire d'origine.
     */
    fun installer(c: Context) {
        // The application context is kept so the handler never holds onto an activity.
        val applicationContext = c.applicationContext
        val precedent = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { fil, e ->
            // `runCatching` : un gestionnaire de plantage ne doit jamais planter.
            runCatching {
                // The crash is written before delegating, while the process is still alive.
                noterException(applicationContext, fil = fil.name, e = e)
            }
            // Delegating keeps the usual crash handling. With no previous handler, only the note
            // is made.
            precedent?.uncaughtException(fil, e)
        }
    }

    /** Dernier plantage d'un fil. Remplace le précédent. */
    internal fun noterException(c: Context, fil: String, e: Throwable) {
        // Each call overwrites the previous exception.
        ecrire(
            File(dossier(c), EXCEPTION),
            texte = Plantages.formater(
                System.currentTimeMillis(),
                "2026.12.01.3",
                appareil(),
                "exception non attrapée (fil « $fil »)",
                Plantages.pile(e),
            ),
        )
    }

    /** Note le texte de la dernière sortie. Remplace la précédente. */
    internal fun noterSortie(c: Context, texte: String) {
        ecrire(File(dossier(c), SORTIE), texte)
    }

    /** Le contenu tel quel de la dernière exception. */
    fun derniereException(c: Context): String? = lire(File(dossier(c), EXCEPTION))

    fun derniereSortie(c: Context): String? = lire(File(dossier(c), SORTIE))

    /** Ce qui existe, exception d'abord. Vide quand rien n'a été noté. */
    fun toutes(c: Context): List<String> = listOfNotNull(derniereException(c), derniereSortie(c))

    fun effacer(c: Context) {
        // This also removes leftover .tmp files. A missing folder gives null and nothing is done.
        dossier(c).listFiles()?.forEach { it.delete() }
    }

    /** Étiquette de l'appareil pour la trace. */
    internal fun appareil(): String {
        // The first letter is capitalised, so "example" becomes "Example".
        val fabricant = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.titlecase() }
        return "$fabricant ${Build.MODEL.orEmpty()}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }

    /** Écriture par un tampon, puis renommage vers le fichier visé. */
    private fun ecrire(f: File, texte: String) {
        val tampon = File(f.parentFile, "${f.name}.tmp")
        tampon.writeText(texte)
        // renameTo can refuse to replace an existing file on some file systems.
        if (!tampon.renameTo(f)) {
            // Renommage refusé : l'ancien fichier est supprimé, puis le renommage retenté.
            f.delete()
            tampon.renameTo(f)
        }
    }

    private fun lire(f: File): String? =
        runCatching { if (f.isFile) f.readText() else null }.getOrNull()?.takeIf { it.isNotBlank() }
}
