package fr.talraria.aceradios.coeur.migration

import java.io.File

/** Les fichiers de la bibliothèque livrés dans un paquet `mymusic1`. */
object FichiersBibliotheque {

    /** Les fichiers JSON livrés, à la racine du dossier de l'application. */
    private val JSON = setOf(
        "durees.json", "dossiers-musique.json",
        "empreintes-acoustid.json", "acoustid-reponses.json", "jaquettes.json", "ma_radio_analyse.json",
        "menage-lot.json", "operations-journal.json", "pochettes-exclues.json", "pochettes-hd.json",
        "rangement.json", "rangement-journal.json", "sources-libres.json", "taguer-dossier.json",
        "transfert-recus.json", "transfert-sha.json"
    )

    /** Les dossiers dont les fichiers sont livrés, préfixés de leur nom. */
    private val DOSSIERS = setOf("pochettes")

    /** nom dans le paquet → fichier, trié par nom ; les fichiers des dossiers sous la forme `dossier~entrée`. */
    fun lister(filesDir: File): Map<String, File> = sortedMapOf<String, File>().apply {
        // Absent JSON files, or ones that are not regular files, are left out.
        for (nom in JSON) File(filesDir, nom).takeIf { it.isFile }?.let { put(nom, it) }
        // A missing or non-directory folder gives null and adds nothing; subfolders are skipped.
        // Entries are keyed like "pochettes~a.jpg", which is why `~` is refused in entry names.
        for (dossier in DOSSIERS) File(filesDir, dossier).listFiles()
            ?.filter { it.isFile && nomSimple(it.name) }
            ?.forEach { put("$dossier~${it.name}", it) }
    }

    /** Un nom inerte : ni séparateur, ni remontée, ni `~`, ni fichier temporaire (`.tmp`, `.part`). */
    private fun nomSimple(n: String): Boolean = n.isNotBlank() && '/' !in n && ".." !in n && '~' !in n &&
        ".tmp" !in n.takeLast(4) && ".part" !in n.takeLast(5)
}
