package fr.talraria.aceradios.donnees

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.extraits.EffacementExtraits
import fr.talraria.aceradios.coeur.extraits.Extrait
import fr.talraria.aceradios.coeur.extraits.IndexExtraits
import fr.talraria.aceradios.coeur.extraits.QuotaExtraits
import fr.talraria.aceradios.coeur.extraits.SuggestionExtrait
import fr.talraria.aceradios.coeur.extraits.TitreIdentifie
import fr.talraria.aceradios.coeur.extraits.Wav
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Le stockage des extraits : des WAV (PCM 11025 Hz) plus un index, dans le
 * dossier privé de l'app. `liste` ne contient que ce qu'on a réellement pu
 * écrire sur disque.
 *
 * Fichiers : `extraits/index.json` (index complet) + un `.wav` par extrait
 * nommé d'après son id. Réglages (`garder`, quota) dans prefs `extraits`.
 */
class DepotExtraits(context: Context) {
    private val dossier = File(context.filesDir, "extraits")
    private val fichierIndex = File(dossier, "index.json")
    private val prefs: SharedPreferences = context.getSharedPreferences("extraits", Context.MODE_PRIVATE)
    private val verrou = Any()

    /**
     * Entries whose WAV file is missing are dropped at load, so `liste` only lists files present
     * on disk.
     */
    private val _liste = MutableStateFlow(
        IndexExtraits.lire(runCatching { fichierIndex.readText() }.getOrNull())
            .filter { File(dossier, it.fichier).isFile },
    )
    val liste: StateFlow<List<Extrait>> = _liste.asStateFlow()

    private fun lireReglages() = ReglagesExtraits(
        garder = prefs.getBoolean("garder", true),
        quota = QuotaExtraits(
            prefs.getInt("quota_mo", 50).coerceIn(QuotaExtraits.MO_POSSIBLES) * 1_048_576L,
            prefs.getInt("quota_nombre", 200).coerceIn(QuotaExtraits.NOMBRE_POSSIBLES),
        ),
    )

    private val _reglages = MutableStateFlow(lireReglages())
    val reglages: StateFlow<ReglagesExtraits> = _reglages.asStateFlow()

    fun changerGarder(v: Boolean) {
        prefs.edit { putBoolean("garder", v) }
        _reglages.value = lireReglages()
    }

    fun changerQuota(mo: Int, nombre: Int) {
        prefs.edit {
            putInt("quota_mo", mo.coerceIn(QuotaExtraits.MO_POSSIBLES))
            putInt("quota_nombre", nombre.coerceIn(QuotaExtraits.NOMBRE_POSSIBLES))
        }
        _reglages.value = lireReglages()
        // Shrinking the quota also purges existing entries beyond the new limits. The index itself
        // is passed through unchanged.
        modifier { index -> index to IndexExtraits.aPurger(index, _reglages.value.quota) }
    }

    fun fichier(e: Extrait): File = File(dossier, e.fichier)

    /**
     * Cœur : index + purge + écriture atomique + état réel. La transformation
     * reçoit l'index courant et renvoie (nouvel_index, extraits_à_purger).
     * Effacer une entrée = renvoyer l'index tel quel et la désigner à purger.
     */
    private fun modifier(f: (List<Extrait>) -> Pair<List<Extrait>, List<Extrait>>) {
        synchronized(verrou) {
            val (apres, aPurger) = f(_liste.value)
            // Files are deleted first. Their entries are then dropped from the index by id, so a
            // caller only has to name what to purge.
            aPurger.forEach { File(dossier, it.fichier).delete() }
            val depuis = IndexExtraits.retirer(apres, aPurger.map { it.id })
            // Nothing to purge and no change to the index means no disk write and no new value for
            // `liste`.
            if (depuis == _liste.value && aPurger.isEmpty()) return
            dossier.mkdirs()
            // Writing to a temporary file and then renaming means `index.json` is never left
            // half-written. If the rename fails, the old index is deleted and the rename is tried
            // once more.
            val tmp = File(dossier, "index.json.tmp")
            tmp.writeText(IndexExtraits.ecrire(depuis))
            if (!tmp.renameTo(fichierIndex)) {
                fichierIndex.delete()
                tmp.renameTo(fichierIndex)
            }
            // Published only after the disk write, so `liste` follows what was written.
            _liste.value = depuis
        }
    }

    /**
     * Range un tampon PCM. `null` si désactivé, correspondance déjà présente
     * (famille+code), ou écriture impossible.
     */
    @Throws(IOException::class)
    fun ajouter(pcm: ShortArray, stationId: String, debutMs: Long, famille: String?, code: String?): Extrait? {
        if (!_reglages.value.garder || pcm.isEmpty()) return null
        // The duplicate check only applies when both `famille` and `code` are given.
        if (famille != null && code != null &&
            IndexExtraits.pourCode(_liste.value, famille, code) != null
        ) return null
        val id = IndexExtraits.nouvelId(debutMs, stationId)
        val wav = Wav.ecrire(pcm)
        dossier.mkdirs()
        val cible = File(dossier, "$id.wav")
        val tmp = File(dossier, "$id.wav.tmp")
        // Written under a `.tmp` name and then renamed, so a partial WAV never carries the final
        // name.
        tmp.writeBytes(wav)
        if (!tmp.renameTo(cible)) {
            // Pas d'entrée fantôme : le tampon n'existe pas, point.
            tmp.delete()
            return null
        }
        val extrait = Extrait(
            id, stationId, debutMs / 1000,
            pcm.size / 11025.0, wav.size.toLong(),
            famille, code, null,
        )
        modifier { index ->
            val apres = IndexExtraits.ajouter(index, extrait)
            apres to IndexExtraits.aPurger(apres, _reglages.value.quota, id)
        }
        return extrait
    }

    fun effacer(id: String) {
        // An unknown id gives an empty purge list, and `modifier` then returns without writing.
        modifier { index -> index to index.filter { it.id == id } }
    }

    /** Bouton « effacer tout ». */
    fun effacerTout() = synchronized(verrou) {
        // `modifier` takes the same lock again, which is allowed because JVM monitors are
        // reentrant. The cleanup below also removes leftover `.tmp` files.
        modifier { index -> index to index }
        // Filet : tout fichier orphelin (panne d'index précédente) part aussi.
        dossier.listFiles()?.filter { it.name != fichierIndex.name }
            ?.forEach { it.delete() }
    }

    /** Efface les extraits liés à [t] ; renvoie leur nombre. */
    fun effacerPour(t: TitreIdentifie): Int {
        // `modifier` runs the lambda synchronously, so `n` is set before it is returned.
        var n = 0
        modifier { index ->
            val aPurger = EffacementExtraits.aEffacer(index, t)
            n = aPurger.size
            index to aPurger
        }
        return n
    }

    fun noterSuggestions(id: String, s: List<SuggestionExtrait>) {
        modifier { index -> IndexExtraits.noterSuggestions(index, id, s) to emptyList() }
    }

    fun pourCode(famille: String, code: String): Extrait? = IndexExtraits.pourCode(_liste.value, famille, code)

    fun parId(id: String): Extrait? = _liste.value.firstOrNull { it.id == id }
}
