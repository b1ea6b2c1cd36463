/*
 * Keeps a FileRemontee in remontees.json and serialises access to it: modifier reloads the file,
 * lets the caller's block change it, then writes it back through a temporary file renamed over the
 * original. Both methods lock the same instance, so vider never runs during a modification.
 */
package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.FileRemontee
import java.io.File

/** La file est une ressource partagée : on la sérialise. */
class StockRemontees(context: Context) : StockFileRemontees {
    private val fichier = File(context.filesDir, "remontees.json")

    @Synchronized
    override fun <T> modifier(bloc: (FileRemontee) -> T): T {
        val file = FileRemontee.charger(fichier.takeIf { it.isFile }?.readText())
        val resultat = bloc(file)
        val temp = File(fichier.parentFile, "${fichier.name}.tmp")
        // The queue is written back after every call, even if the block changed nothing; if the
        // block throws, nothing is written.
        temp.writeText(file.serialiser())
        temp.renameTo(fichier)
        return resultat
    }

    @Synchronized
    override fun vider() {
        fichier.delete()
    }
}
