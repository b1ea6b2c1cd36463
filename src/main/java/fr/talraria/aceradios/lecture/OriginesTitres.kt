package fr.talraria.aceradios.lecture

import android.content.Context
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.ReleveTitre
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Magasin persistant de l'origine des métadonnées par titre ([ReleveTitre]).
 *
 * JSON dans `filesDir/origines-titres.json` (lu avec `ignoreUnknownKeys`), écritures via un scope
 * IO, dernier relevé en tête, au-delà de [MAX] coupé.
 */
object OriginesTitres {

    const val PARTAGE = "partage"

    const val PRECHARGE = "precharge"

    private const val MAX = 500
    private var fichier: File? = null
    private val ser = ListSerializer(ReleveTitre.serializer())
    private val json = Json { ignoreUnknownKeys = true }
    private val ecriture = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _liste = MutableStateFlow<List<ReleveTitre>>(emptyList())
    val liste: StateFlow<List<ReleveTitre>> = _liste.asStateFlow()

    @Synchronized
    fun init(context: Context) {
        // Only the first call takes effect. Later calls keep the already loaded list and file.
        if (fichier != null) return
        val f = File(context.filesDir, "origines-titres.json")
        fichier = f
        // A missing, unreadable or undecodable file leaves the list empty rather than failing.
        _liste.value = runCatching {
            json.decodeFromString(ser, f.readText())
        }.getOrDefault(emptyList())
    }

    /** Remplace le relevé du même titre (dernier en tête) et persiste. */
    fun noter(o: ReleveTitre) {
        // Keeps at most one entry per key, newest first; beyond 500 the oldest entries are
        // dropped.
        val nouvelle = (listOf(o) + _liste.value.filterNot { it.cle == o.cle }).take(MAX)
        _liste.value = nouvelle
        // Before init, the change stays in memory only and nothing is written.
        val f = fichier ?: return
        ecriture.launch {
            // Écriture dans un fichier temporaire puis renommage.
            runCatching {
                // Each write saves the snapshot captured above to a temporary file, then renames
                // it over the real one; errors are ignored.
                val tmp = File(f.parentFile, "${f.name}.tmp")
                tmp.writeText(json.encodeToString(ser, nouvelle))
                tmp.renameTo(f)
            }
        }
    }

    /** Raccourci de [noter] avec l'heure courante (en secondes). */
    fun noter(
        station: String,
        methode: String,
        detail: String?,
        brut: String,
        artiste: String,
        titre: String,
        score: Int? = null,
    ) = noter(
        ReleveTitre(
            Normalisation.cleTitre(artiste, titre),
            station,
            methode,
            detail,
            brut,
            artiste,
            titre,
            System.currentTimeMillis() / 1000,
            score,
        ),
    )

    /**
     * Lists hold one entry per key, so this is the latest record for the title.
     */
    fun de(artiste: String, titre: String): ReleveTitre? {
        val cle = Normalisation.cleTitre(artiste, titre)
        return _liste.value.firstOrNull { it.cle == cle }
    }

    /** La mise en forme vit dans le Core (cf. [ReleveTitre.libelle]). */
    fun libelle(o: ReleveTitre): String = ReleveTitre.libelle(o)
}
