/*
 * Keeps the most recent unrecognised shares as a StateFlow and mirrors them to a JSON file. The
 * list is read once at construction. noter adds an entry and rewrites the file, and vider clears
 * both. Both are synchronized, so two updates cannot interleave their read and write.
 */
package fr.talraria.aceradios.donnees

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Journal des partages reçus qui n'ont pas été reconnus.
 * Écriture par un tampon puis un renommage ; la liste est bornée aux entrées les plus récentes.
 */
class JournalPartages(context: Context) {

    private val fichier = File(context.filesDir, "partages-non-reconnus.json")
    private val ser = ListSerializer(String.serializer())

    /**
     * A missing or unreadable file yields an empty list instead of failing construction.
     */
    private val _entrees = MutableStateFlow(
        runCatching { Json.decodeFromString(ser, fichier.readText()) }.getOrDefault(emptyList<String>()),
    )
    val entrees: StateFlow<List<String>> = _entrees.asStateFlow()

    @Synchronized
    fun noter(ligne: String) {
        // Newest first, each line cut to 4,000 characters; with 20 entries stored, a new one drops
        // the oldest.
        val maj = listOf(ligne.take(4_000)) + _entrees.value
        val bornee = maj.take(MAX_ENTREES)
        _entrees.value = bornee
        val tampon = File(fichier.parentFile, fichier.name + ".tmp")
        tampon.writeText(Json.encodeToString(ser, bornee))
        tampon.renameTo(fichier)
    }

    @Synchronized
    fun vider() {
        _entrees.value = emptyList()
        fichier.delete()
    }

    private companion object {
        const val MAX_ENTREES = 20
    }
}
