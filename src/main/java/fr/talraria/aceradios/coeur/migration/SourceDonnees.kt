package fr.talraria.aceradios.coeur.migration

import java.io.InputStream

/** La bibliothèque telle qu'elle se lit, en lecture seule, pour l'export. */
interface SourceDonnees {

    /** La version du schéma de la base, reportée dans le manifeste. */
    val versionBase: Int

    /** Les tables de la base, dans l'ordre du manifeste. */
    fun tables(): List<String>

    /** Les lignes d'une table, chacune un dictionnaire colonne → valeur. */
    fun lignes(table: String): Sequence<Map<String, Any?>>

    /** Les fichiers de la bibliothèque, par nom d'export, chacun avec de quoi l'ouvrir. */
    fun fichiers(): Map<String, () -> InputStream>
}
