package fr.talraria.aceradios.donnees

import java.io.File

/** Petit utilitaire : lecture tolérante aux erreurs + écriture via un fichier temporaire renommé. */
internal class FichierJson(private val f: File) {
    fun lire(): String? = runCatching { f.readText() }.getOrNull()
    fun ecrire(texte: String) {
        // Writing beside the target first means a failed write leaves the old file untouched.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(texte)
        tmp.renameTo(f)
    }
}
