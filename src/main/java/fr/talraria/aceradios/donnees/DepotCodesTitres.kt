package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.ApiSite
import fr.talraria.aceradios.coeur.CleAudd
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.EtatCode
import fr.talraria.aceradios.reseau.ClientSite
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Depot des codes de titres : un cache local (fichier JSON) des codes deja
 * resolus, des essais et des titres reconnus localement, consulte avant le site.
 */
class DepotCodesTitres(
    context: Context,
    private val site: ClientSite,
    private val appareil: Appareil,
    private val cleAudd: () -> Boolean,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val prefs = context.getSharedPreferences("codes-titres", Context.MODE_PRIVATE)
    private val fichier = File(context.filesDir, "codes-titres.json")
    private val verrou = Mutex()
    private var codes: MutableMap<String, Pair<EtatCode, Long>>? = null

    // Essais : code → horodatage du dernier essai, valable un an.
    private var essais: MutableMap<String, Long> = mutableMapOf()

    // Codes reconnus localement : code → (artiste, titre, horodatage), valables un an.
    private var reconnus: MutableMap<String, Triple<String, String, Long>> = mutableMapOf()

    // Choix de reception : nul tant que le reglage n'a jamais ete pose, et
    // apprendre vaut alors vrai.
    private val _apprendre = MutableStateFlow<Boolean?>(
        if (prefs.contains("apprendre")) prefs.getBoolean("apprendre", true) else null
    )
    val choixApprendre: StateFlow<Boolean?> = _apprendre.asStateFlow()
    // A setting never stored counts as true.
    val apprendre: Boolean get() = _apprendre.value ?: true

    fun changerApprendre(v: Boolean) {
        prefs.edit { putBoolean("apprendre", v) }
        _apprendre.value = v
    }

    private suspend fun charger(): MutableMap<String, Pair<EtatCode, Long>> {
        // Loading happens once. The same pass fills essais and reconnus, so every method calls
        // charger() before reading them.
        codes?.let { return it }
        val neuf = linkedMapOf<String, Pair<EtatCode, Long>>()
        withContext(Dispatchers.IO) {
            // A missing, unreadable or malformed file leaves every table empty. A bad entry is
            // skipped alone.
            runCatching {
                val objet = Json.parseToJsonElement(fichier.readText()) as JsonObject
                (objet["codes"] as? JsonObject)?.forEach { (code, element) ->
                    val fiche = element as? JsonObject ?: return@forEach
                    // Entries without a numeric "lu" or a "statut" are dropped.
                    val lu = (fiche["lu"] as? JsonPrimitive)?.longOrNull ?: return@forEach
                    val statut = texte(fiche, "statut") ?: return@forEach
                    neuf[code] = EtatCode(
                        statut = statut,
                        artiste = texte(fiche, "artiste"),
                        titre = texte(fiche, "titre"),
                    ) to lu
                }
                (objet["essais"] as? JsonObject)?.forEach { (code, valeur) ->
                    val date = (valeur as? JsonPrimitive)?.longOrNull ?: return@forEach
                    essais[code] = date
                }
                (objet["reconnus"] as? JsonObject)?.forEach { (code, valeur) ->
                    val fiche = valeur as? JsonObject ?: return@forEach
                    val le = (fiche["le"] as? JsonPrimitive)?.longOrNull ?: return@forEach
                    val titre = texte(fiche, "titre").orEmpty()
                    // A reconnu without a title is dropped. An empty artist is kept.
                    if (titre.isEmpty()) return@forEach
                    reconnus[code] = Triple(texte(fiche, "artiste").orEmpty(), titre, le)
                }
            }
        }
        codes = neuf
        return neuf
    }

    private suspend fun ecrire(): Unit = withContext(Dispatchers.IO) {
        // Purge les essais et reconnus de plus d'un an et borne les caches en
        // retirant les entrees les plus anciennes.
        val maintenant = horloge()
        // 31536000 seconds is 365 days. horloge counts seconds.
        essais.entries.removeAll { maintenant - it.value >= 31536000L }
        reconnus.entries.removeAll { maintenant - it.value.third >= 31536000L }
        // Reconnus are capped at exactly 5000 by dropping the oldest.
        if (reconnus.size > 5000) {
            reconnus.entries.sortedBy { it.value.third }
                .take(reconnus.size - 5000)
                .forEach { reconnus.remove(it.key) }
        }
        // Before the first charger() there is nothing to write, so the file is left alone rather
        // than replaced by empty data.
        val table = codes ?: return@withContext
        // Above 20000 entries the table is cut back to 10000, dropping the oldest by read time.
        // With 20001 entries, 10001 go. The gap means the sort does not run again on every write.
        if (table.size > 20000) {
            table.entries.sortedBy { it.value.second }
                .take(table.size - 10000)
                .forEach { table.remove(it.key) }
        }
        runCatching {
            val objet = buildJsonObject {
                put("codes", buildJsonObject {
                    table.forEach { (code, paire) ->
                        put(code, buildJsonObject {
                            put("statut", paire.first.statut)
                            paire.first.artiste?.let { put("artiste", it) }
                            paire.first.titre?.let { put("titre", it) }
                            put("lu", paire.second)
                        })
                    }
                })
                put("essais", buildJsonObject {
                    essais.forEach { (code, date) -> put(code, date) }
                })
                put("reconnus", buildJsonObject {
                    reconnus.forEach { (code, v) ->
                        put(code, buildJsonObject {
                            put("artiste", v.first)
                            put("titre", v.second)
                            put("le", v.third)
                        })
                    }
                })
            }
            // The JSON goes to a temporary file and is then renamed over the real one, so a write
            // cut off halfway never replaces the whole file.
            val tmp = File(fichier.parentFile, fichier.name + ".tmp")
            tmp.writeText(objet.toString())
            tmp.renameTo(fichier)
        }
    }

    /**
     * Etat d'un code : depuis le cache s'il est encore frais (un mois pour un
     * statut « sur », dix minutes sinon), sinon depuis le site. Null si aucun
     * etat exploitable n'a pu etre obtenu.
     */
    suspend fun consulter(famille: String?, code: String): EtatCode? = verrou.withLock {
        val table = charger()
        // Keys combine famille and code. A null famille gives the text "null" as prefix.
        val cle = "$famille|$code"
        val dejaVu = table[cle]
        if (dejaVu != null) {
            val (etat, lu) = dejaVu
            // 2592000 seconds is 30 days and 600 is 10 minutes. A stale entry is not returned but
            // stays in the table until replaced.
            val delai = if (etat.statut == "sur") 2592000L else 600L
            if (horloge() - lu < delai) return@withLock etat
        }

        val fiche = runCatching { site.lirePublic(CodesTitres.url(site.base, famille.orEmpty(), code)) }.getOrNull()
        // A network failure, a non-ok reply or an unreadable body returns null and leaves the
        // cache unchanged.
        val etat = fiche?.takeIf { it.ok }?.let { CodesTitres.lire(it.corps, code) } ?: return@withLock null
        table[cle] = etat to horloge()
        ecrire()
        etat
    }

    /** Vrai si le code a ete essaye il y a moins d'un an. */
    suspend fun dejaEssaye(famille: String?, code: String): Boolean = verrou.withLock {
        charger()
        essais["$famille|$code"]?.let { horloge() - it < 31536000L } == true
    }

    /** Marque un code comme essaye maintenant. */
    suspend fun noterEssai(famille: String?, code: String) = verrou.withLock {
        charger()
        essais["$famille|$code"] = horloge()
        ecrire()
    }

    /** Titre reconnu localement pour un code, s'il n'a pas expire (un an). */
    suspend fun reconnu(famille: String?, code: String): Pair<String, String>? = verrou.withLock {
        charger()
        val v = reconnus["$famille|$code"] ?: return@withLock null
        if (horloge() - v.third >= 31536000L) return@withLock null
        v.first to v.second
    }

    /** Memorise un titre reconnu localement pour un code. */
    suspend fun noterReconnu(famille: String?, code: String, artiste: String, titre: String) =
        verrou.withLock {
            charger()
            reconnus["$famille|$code"] = Triple(artiste, titre, horloge())
            ecrire()
        }

    // Traduit les codes d'une station avec les titres reconnus localement pour
    // cette famille.
    suspend fun traduire(famille: String?, t: ApiSite.TitresStation): ApiSite.TitresStation {
        if (famille == null) return t
        val reconnus = verrou.withLock {
            charger()
            // Inside this block, reconnus still means the property. The local of the same name
            // exists only after the block, as a filtered copy read without the lock.
            reconnus
                .filterKeys { it.startsWith("$famille|") }
                .mapKeys { it.key.substringAfter('|') }
        }
        if (reconnus.isEmpty()) return t
        return fr.talraria.aceradios.coeur.CodesTitres.traduireLocal(t) { code ->
            reconnus[code]?.let { (artiste, titre) -> artiste to titre }
        }
    }

    /**
     * Titres connus pour une liste de codes : d'abord les reconnus locaux, puis
     * les codes surs du cache ; si [reseau], un lot d'au plus 50 codes absents
     * ou vieux de plus de dix minutes est demande au site.
     */
    suspend fun connus(
        famille: String?,
        codes: List<String>,
        reseau: Boolean = true,
    ): Map<String, Pair<String, String>> = verrou.withLock {
        val table = charger()
        val resultat = mutableMapOf<String, Pair<String, String>>()
        val manquants = mutableListOf<String>()
        // Duplicates are removed so a code is not requested twice.
        for (code in codes.distinct()) {
            val cacheKey = "$famille|$code"

            // Reconnus d'abord : s'ils sont encore valables, rien a demander.
            val reconnu = reconnus[cacheKey]
            if (reconnu != null && horloge() - reconnu.third < 31536000L) {
                resultat[code] = reconnu.first to reconnu.second
                continue
            }

            val hit = table[cacheKey]
            val etat = hit?.first
            // With no entry the read time is 0, so the code always counts as stale and is
            // requested.
            val hitTo = hit?.second ?: 0L

            // A "sur" entry is returned whatever its age. A non-sure entry read under ten minutes
            // ago is neither returned nor requested.
            when {
                etat?.sur == true -> resultat[code] = etat.artiste.orEmpty() to etat.titre.orEmpty()
                horloge() - hitTo >= 600L -> manquants.add(code)
            }
        }
        if (reseau && manquants.isNotEmpty()) {
            // Only the first 50 missing codes are sent. The rest wait for a later call.
            val lot = manquants.take(50)
            val recus = runCatching { site.lirePublic(CodesTitres.urlLot(site.base, famille.orEmpty(), lot)) }
                .getOrNull()?.takeIf { it.ok }?.let { CodesTitres.lireLot(it.corps, lot) }
                .orEmpty()
            recus.forEach { (code, etat) ->
                table["$famille|$code"] = etat to horloge()
                if (etat.sur) {
                    resultat[code] = etat.artiste.orEmpty() to etat.titre.orEmpty()
                }
            }
            // The file is rewritten only when the site returned something.
            if (recus.isNotEmpty()) ecrire()
        }
        resultat
    }

    /** Envoi possible : un jeton de site ET les droits de l'appareil portant
     * un des {@link CodesTitres#DROITS}. Local, instantane. */
    fun peutEnvoyer(): Boolean {
        if (site.jeton() == null) return false
        return CodesTitres.DROITS.any { CleAudd.peut(appareil.infos.value?.droits.orEmpty(), it) }
    }

    /**
     * Envoie un code au site ; l'etat renvoye est mis en cache. Renvoie l'etat
     * resultant, ou null (envoi non permis, rejet, reponse illisible).
     */
    suspend fun envoyer(
        famille: String?,
        station: String,
        code: String,
        artiste: String?,
        titre: String?,
        source: String,
        action: String = "proposer",
        manuel: Boolean = false,
        score: Int? = null,
    ): EtatCode? {
        // A manual send skips the SOURCES check but still needs peutEnvoyer().
        if (!peutEnvoyer() || (source !in CodesTitres.SOURCES && !manuel)) return null
        val rep = site.post("/api/v1/codes-titres.php",
            CodesTitres.corps(station, code, artiste.orEmpty(), titre.orEmpty(), source, action, manuel, score).toString())
        if (!rep.ok) return null
        // The request runs without the lock. Only the cache update below is locked.
        val objet = runCatching { Json.parseToJsonElement(rep.corps) as JsonObject }.getOrNull() ?: return null
        val statut = texte(objet, "statut") ?: return null
        val etat = EtatCode(statut, texte(objet, "artiste"), texte(objet, "titre"))
        verrou.withLock {
            // charger() is used here because codes stays null until the first load.
            charger()["$famille|$code"] = etat to horloge()
            ecrire()
        }
        return etat
    }

    private fun texte(objet: JsonObject, cle: String): String? =
        (objet[cle] as? JsonPrimitive)?.contentOrNull
}
