/*
 * Serves this copy's library as a read-only export to callers holding the export permission. Every
 * entry point first calls autoriser. Each request then builds a new ExportBibliotheque through
 * export(). query returns the manifest as a single JSON row. openFile copies a table or file into
 * a temporary cache file and hands back a read-only descriptor. call compares a submitted
 * fingerprint with the current manifest's and records a match on disk.
 */
package fr.talraria.aceradios.donnees

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.ServiceCompte
import fr.talraria.aceradios.coeur.migration.ExportBibliotheque
import fr.talraria.contrat.mymusic1.NomsExport
import java.io.File

/**
 * Expose la bibliothèque de cette copie en lecture seule : un manifeste, des tables et des
 * fichiers, réservés aux appelants qui détiennent la permission d'export.
 */
class FournisseurExport : ContentProvider() {

    /**
     * Throws IllegalStateException if the provider is used before it has been given a context.
     */
    private val contexte get() = checkNotNull(context)

    /**
     * Built lazily, on the first request, because it needs the package name, which comes from the
     * context.
     */
    private val routes: UriMatcher by lazy {
        val autorite = NomsExport.autorite(contexte.packageName)
        UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(autorite, "manifeste", MANIFESTE)
            // The asterisk matches exactly one path segment, so lastPathSegment later gives the
            // table name.
            addURI(autorite, "table/*", TABLE)
            addURI(autorite, "fichier/*", FICHIER)
        }
    }

    /**
     * Rebuilt on every call, so each request reads the current base and keys and nothing is kept
     * between requests.
     */
    private fun export(): ExportBibliotheque {
        val radios = contexte.getRadios()
        // Les clés gardées viennent de ServiceCompte.
        return ExportBibliotheque(
            SourceBaseLocale(
                radios.local.base,
                contexte.filesDir,
                {
                    // Passed as a lambda rather than as values, so reading the kept keys waits
                    // until it is invoked.
                    SourceBaseLocale.jsonCles(
                        radios.clesCompte.gardee(ServiceCompte.ACOUSTID),
                        radios.clesCompte.gardee(ServiceCompte.DISCOGS),
                    )
                },
            ),
        )
    }

    /**
     * Uses checkCallingOrSelfPermission, so calls from this app's own process pass as well as
     * granted callers.
     */
    private fun autoriser() {
        val permission = NomsExport.permission(contexte.packageName)
        // L'appelant doit détenir la permission d'export.
        if (contexte.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("permission $permission refusée")
        }
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        autoriser()
        // Only the manifest can be queried; table and file URIs give null here and are served by
        // openFile.
        if (routes.match(uri) != MANIFESTE) return null
        return MatrixCursor(arrayOf("json")).apply {
            addRow(arrayOf(export().manifeste().versJson()))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        autoriser()
        // Any mode other than exactly "r", such as "rw" or "w", is refused after the permission
        // check.
        if (mode != "r") throw SecurityException("lecture seule")
        val arg = uri.lastPathSegment ?: return null
        val bibliotheque = export()
        val flux = when (routes.match(uri)) {
            TABLE -> bibliotheque.table(arg)
            FICHIER -> bibliotheque.fichier(arg)
            else -> return null
        }
        // Copie dans un fichier temporaire du cache.
        val dossier = File(contexte.cacheDir, "export").apply { mkdirs() }
        // A unique temp name per request keeps concurrent opens from overwriting each other's
        // copy.
        val fichier = File.createTempFile("res", ".part", dossier)
        // Both streams are closed by use even if the copy throws.
        flux.use { entree -> fichier.outputStream().use { sortie -> entree.copyTo(sortie) } }
        val descripteur = ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_ONLY)
        // Le descripteur reste lisible après la suppression du fichier.
        fichier.delete()
        return descripteur
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        autoriser()
        // Any other method name gets null.
        if (method != "confirmer_import") return null
        // L'import n'est confirmé que si l'empreinte fournie correspond à celle du manifeste exporté.
        val nôtre = ExportBibliotheque.empreinte(export().manifeste())
        val acceptée = arg == nôtre
        if (acceptée) {
            // Overwrites any earlier confirmation; "le" is Unix seconds, from milliseconds divided
            // by 1000.
            File(contexte.filesDir, "import-confirme.json")
                .writeText("""{"sha256":"$nôtre","le":${System.currentTimeMillis() / 1000}}""")
        }
        // False for a null or different arg, and nothing is written in that case.
        return Bundle().apply { putBoolean("confirme", acceptée) }
    }

    /**
     * FICHIER URIs get no type and fall through to null.
     */
    override fun getType(uri: Uri): String? = when (routes.match(uri)) {
        MANIFESTE -> "application/json"
        TABLE -> "application/x-ndjson"
        else -> null
    }

    /**
     * All three write methods throw, whatever the URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("lecture seule")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("lecture seule")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("lecture seule")

    private companion object {
        const val MANIFESTE = 1
        const val TABLE = 2
        const val FICHIER = 3
    }
}
