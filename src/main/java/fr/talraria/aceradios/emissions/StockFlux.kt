package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.CopiesFlux
import java.io.File

/**
 * Persistance fichier des copies de flux, voir [CopiesFlux]. Un JSON par émission. Ne jette
 * jamais : lecture ratée = lue comme absente, écriture ratée = ignorée.
 */
class StockFlux(private val dossier: File) {

    private fun fichier(id: String): File {
        // Same filter as for descriptions: the id keeps only letters, digits, '-' and '_'.
        val segur = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        return File(dossier, "$segur.json")
    }

    /**
     * A missing or unreadable file reaches CopiesFlux.lire as null.
     */
    fun lire(id: String): CopieFlux =
        CopiesFlux.lire(runCatching { fichier(id).takeIf { it.isFile }?.readText() }.getOrNull())

    /** Écriture via `.tmp` puis renommage : un arrêt en plein vol ne laisse jamais un fichier
     *  à moitié écrit. */
    fun ecrire(id: String, copie: CopieFlux) {
        runCatching {
            // The folder is created first, so the first write works before it exists.
            dossier.mkdirs()
            val cible = fichier(id)
            // The buffer lives beside the target, so the rename happens within one folder.
            val tampon = File(dossier, cible.name + ".tmp")
            tampon.writeText(CopiesFlux.ecrire(copie))
            tampon.renameTo(cible)
        }
    }

    /** Supprime la copie de l'émission. */
    fun oublier(id: String) {
        runCatching { fichier(id).delete() }
    }
}
