/*
 * Holds the TitreEcarte list as a StateFlow, read once from titres-ecartes.json when the object is
 * built. definir updates that list and then rewrites the whole file.
 */
package fr.talraria.aceradios.donnees

import android.content.Context

import fr.talraria.aceradios.coeur.Synchro
import fr.talraria.aceradios.coeur.TitreEcarte

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Pistes YouTube écartées pour un titre. JSON autonome (`titres-ecartes.json`), filesDir. */
class StockEcartes(context: Context) {

    private val fichier = FichierJson(File(context.filesDir, "titres-ecartes.json"))
    private val ser = ListSerializer(TitreEcarte.serializer())

    /**
     * If the file is missing or its JSON cannot be decoded, the list starts empty instead of
     * throwing.
     */
    private val _liste = MutableStateFlow(
        fichier.lire()?.let { runCatching { Json.decodeFromString(ser, it) }.getOrNull().orEmpty() }.orEmpty(),
    )
    val liste: StateFlow<List<TitreEcarte>> = _liste.asStateFlow()

    /** Remplace l'éventuelle fiche du titre puis persiste. */
    @Synchronized
    fun definir(cleSynchro: String, t: TitreEcarte?) {
        // Removes every entry whose key matches, so duplicates go too. A null t therefore only
        // removes.
        val courant = _liste.value.filterNot { Synchro.cleAime(it.artiste, it.titre) == cleSynchro }
        val nouveau = courant + listOfNotNull(t)
        _liste.value = nouveau
        // The write runs on the caller's thread, while the lock is still held.
        fichier.ecrire(Json.encodeToString(ser, nouveau))
    }
}
