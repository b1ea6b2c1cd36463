package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CopieDescriptions
import java.io.File

/**
 * Persistance fichier des descriptions, un JSON par émission dans [dossier]. Ne jette jamais :
 * lecture ratée = lue comme absente, écriture ratée = ignorée.
 */
class StockDescriptions(private val dossier: File) {

    private fun fichier(id: String): File {
        // Only letters, digits, '-' and '_' survive, so no separator or dot from the id reaches
        // the file name.
        val segur = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        return File(dossier, "$segur.json")
    }

    /**
     * A missing or unreadable file reaches CopieDescriptions.lire as null.
     */
    fun lire(id: String): CopieDescriptions? =
        CopieDescriptions.lire(runCatching { fichier(id).takeIf { it.isFile }?.readText() }.getOrNull())

    /** Écriture via `.tmp` puis renommage, comme les autres stocks. */
    fun ecrire(id: String, copie: CopieDescriptions) {
        runCatching {
            dossier.mkdirs()
            val cible = fichier(id)
            // The buffer sits beside the target, so the rename stays within one folder.
            val tampon = File(dossier, "${cible.name}.tmp")
            tampon.writeText(CopieDescriptions.ecrire(copie))
            tampon.renameTo(cible)
        }
    }

    fun oublier(id: String) {
        runCatching { fichier(id).delete() }
    }
}
