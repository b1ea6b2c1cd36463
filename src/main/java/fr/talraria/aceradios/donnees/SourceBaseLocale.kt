/*
 * Exposes the database opened through base as a SourceDonnees: tables() lists the user tables,
 * lignes() streams each row of one of them, and fichiers() adds the library files found under
 * filesDir plus an optional keys entry. Every query goes through the readable database, and
 * entries are sorted by name.
 */
package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.migration.FichiersBibliotheque
import fr.talraria.aceradios.coeur.migration.SourceDonnees

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [SourceDonnees] lue depuis la base locale. Les clés, fournies par [cles], sont exportées à part
 * sous [NOM_CLES].
 */
class SourceBaseLocale(
    private val base: BaseLocale,
    private val filesDir: File,
    private val cles: () -> String?,
) : SourceDonnees {

    override val versionBase: Int
        get() = db.version

    private val db get() = base.openHelper.readableDatabase

    /**
     * Leaves out the sqlite_, android_ and room_ tables and sorts by name, so the list has a
     * stable order.
     */
    override fun tables(): List<String> =
        db.query(
            "SELECT name FROM sqlite_master WHERE type='table' " +
                "AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' " +
                "AND name NOT LIKE 'room_%' ORDER BY name",
        ).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }

    override fun lignes(table: String): Sequence<Map<String, Any?>> = sequence {
        // The table name is pasted into the SQL, so it must be one that tables() returns. Because
        // the sequence is lazy, the check runs only when iteration starts.
        require(table in tables()) { "table inconnue : $table" }
        db.query("SELECT * FROM `$table` ORDER BY rowid").use { c ->
            while (c.moveToNext()) {
                // A LinkedHashMap keeps the columns in cursor order.
                yield(LinkedHashMap<String, Any?>().apply {
                    for (i in 0 until c.columnCount) put(c.getColumnName(i), c.valeur(i))
                })
            }
        }
    }

    /**
     * Each stream opens only when its lambda is called, and the caller closes it.
     */
    override fun fichiers(): Map<String, () -> InputStream> = sortedMapOf<String, () -> InputStream>().apply {
        FichiersBibliotheque.lister(filesDir).forEach { (nom, fichier) ->
            put(nom) { FileInputStream(fichier) }
        }
        // Written last, so it replaces any listed file that is also named NOM_CLES.
        cles()?.let { texte -> put(NOM_CLES) { texte.byteInputStream() } }
    }

    /**
     * Integer values become Long, floats become Double, blobs become ByteArray, and any other type
     * is read as a string.
     */
    private fun android.database.Cursor.valeur(i: Int): Any? = when (getType(i)) {
        android.database.Cursor.FIELD_TYPE_NULL -> null
        android.database.Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        android.database.Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        android.database.Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> getString(i)
    }

    companion object {
        const val NOM_CLES = "cles.json"

        /**
         * jsonCles(" ", null) returns null, and jsonCles("a", "") returns {"acoustid":"a"}.
         */
        fun jsonCles(acoustid: String?, discogs: String?): String? = buildJsonObject {
            if (!acoustid.isNullOrBlank()) put("acoustid", acoustid)
            if (!discogs.isNullOrBlank()) put("discogs", discogs)
        }.takeIf { it.isNotEmpty() }?.toString()
    }
}
