package fr.talraria.aceradios.donnees

import android.content.Context
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.LectureCatalogue
import fr.talraria.aceradios.reseau.ClientSite
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Accès au catalogue. Stratégie : livrer d'abord le cache local, puis revalider auprès du site (ETag).
 */
class DepotCatalogue(
    private val context: Context,
    private val reglages: Reglages,
    private val site: ClientSite
) {
    private val fichier = File(context.filesDir, "catalogue.json")
    private val meta = context.getSharedPreferences("catalogue", Context.MODE_PRIVATE)
    private val verrou = Mutex()

    private val _etat = MutableStateFlow(EtatCatalogue())
    val etat: StateFlow<EtatCatalogue> = _etat.asStateFlow()

    val idsRadioFrance: Map<String, Int> by lazy {
        runCatching {
            // A missing or malformed asset gives an empty map.
            val json = context.assets.open("radiofrance-ids.json").bufferedReader().use { it.readText() }
            Json.decodeFromString<Map<String, Int>>(json)
        }.getOrDefault(emptyMap())
    }

    /** Catalogue brut (avant le [complement]), conservé pour [republier]. */
    @Volatile private var brut: Catalogue? = null

    /** Transformation appliquée au catalogue brut avant sa publication ; en cas d'erreur, le brut est publié. */
    @Volatile var complement: (Catalogue) -> Catalogue = { it }

    /** Rappel optionnel appelé sur le fil de fond avec chaque catalogue lu ; ses erreurs sont ignorées. */
    @Volatile var avantPublication: ((Catalogue) -> Unit)? = null

    val catalogue: Catalogue? get() = _etat.value.catalogue

    private fun preparer(catalogue: Catalogue?) {
        if (catalogue != null) {
            runCatching { avantPublication?.invoke(catalogue) }
        }
    }

    /** Publie un catalogue brut en lui appliquant le [complement]. */
    private fun publie(brut: Catalogue?): Catalogue? {
        this.brut = brut
        return brut?.let { runCatching { complement(it) }.getOrDefault(it) }
    }

    /** Recalcule l'état publié à partir du catalogue brut, après un changement des champs complémentaires. */
    fun republier() {
        // Before any load there is nothing to recompute.
        val b = brut ?: return
        val complete = runCatching { complement(b) }.getOrDefault(b)
        _etat.update { it.copy(catalogue = complete) }
    }

    /** Charge le cache local s'il n'est pas encore en mémoire (étape « instantané »). */
    suspend fun chargerCache() {
        verrou.withLock {
            // Returning here also releases the lock; a catalogue already in memory is never
            // reloaded from disk.
            if (_etat.value.catalogue != null) return
            val cache = withContext(Dispatchers.IO) {
                val c = if (fichier.isFile) LectureCatalogue.depuisJson(fichier.readText()) else null
                preparer(c)
                c
            }
            _etat.value = _etat.value.copy(
                catalogue = publie(cache),
                origine = meta.getString("origine", null)
            )
        }
    }

    /** Revalide auprès du site (avec ETag). En cas d'échec, le catalogue en mémoire est gardé. */
    suspend fun actualiser() {
        // Called before taking the lock: Mutex is not reentrant, so calling it inside withLock
        // would block forever.
        chargerCache()
        verrou.withLock {
            _etat.value = _etat.value.copy(chargement = true, erreur = null)
            val base = reglages.base.value
            val etagConnu = meta.getString("etag", null)
                ?.takeIf { meta.getString("base", null) == base && fichier.isFile }
            val reponse = site.get("$base/api/v1/catalogue.php", etagConnu)

            when {
                reponse.code == 304 ->
                    _etat.value = _etat.value.copy(chargement = false)
                reponse.ok -> {
                    val texte = reponse.corps
                    val cat = LectureCatalogue.depuisJson(texte)
                    enregistrer(texte, cat, reponse.etag, base, "api")
                }
                reponse.code == 404 -> { // API absente : extraction depuis la page d'accueil
                    val page = site.get("$base/", accepte = "text/html")
                    val texte = if (page.ok) LectureCatalogue.extraireDePage(page.corps) else null
                    // No ETag for a catalogue taken from the page, so the next refresh asks for
                    // the API again without a condition.
                    enregistrer(texte, texte?.let(LectureCatalogue::depuisJson), null, base, "page")
                }
                else -> _etat.value = _etat.value.copy(
                    chargement = false,
                    erreur = if (reponse.code == 0) "Site injoignable : catalogue gardé en mémoire."
                    else "Le site répond ${reponse.code}."
                )
            }
        }
    }

    private suspend fun enregistrer(texte: String?, cat: Catalogue?, etag: String?, base: String, origine: String) {
        // An empty station list counts as unreadable, so the cache on disk and the catalogue in
        // memory are never replaced by an empty one.
        if (texte == null || cat == null || cat.stations.isEmpty()) {
            _etat.value = _etat.value.copy(
                chargement = false,
                erreur = "Catalogue illisible : catalogue gardé en mémoire."
            )
            return
        }
        // Écriture via un fichier temporaire renommé ensuite sur le cache.
        withContext(Dispatchers.IO) {
            preparer(cat)
            val tmp = File(fichier.parentFile, "catalogue.json.tmp")
            tmp.writeText(texte)
            tmp.renameTo(fichier)
        }
        // Metadata is saved only after the new file is in place, so a stored ETag always goes with
        // a written cache.
        meta.edit().putString("etag", etag).putString("base", base).putString("origine", origine).apply()
        // A new state replaces the old one whole, which also clears chargement and erreur.
        _etat.value = EtatCatalogue(catalogue = publie(cat), chargement = false, erreur = null, origine = origine)
    }

}
