package fr.talraria.aceradios.coeur

import fr.talraria.aceradios.coeur.emissions.synchro.PontPodcasts
import fr.talraria.aceradios.coeur.emissions.synchro.ReglesPodcasts
import java.net.URI
import java.text.Normalizer
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** La chaîne sous [cle], ou null si la valeur n'est pas une chaîne JSON. */
fun JsonObject.chaine(cle: String): String? =
    (get(cle) as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Le nombre entier sous [cle], ou null si la valeur est une chaîne ou n'est pas un entier. */
fun JsonObject.nombre(cle: String): Long? =
    (get(cle) as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/**
 * Synchronisation de compte : clés et données des éléments, delta montant,
 * application des changements reçus, export et import d'une sauvegarde.
 * Aucune E/S ici : l'envoi HTTP et la copie locale sont injectés.
 */
object Synchro {

    const val CHEMIN = "/api/v1/synchro.php"
    const val PAR_REQUETE = 500
    /** Âge (en s) au-delà duquel une écoute disparue du local n'est plus signalée supprimée. */
    const val ECOUTES_DUREE_S = 365L * 86_400L
    /** Période de synchronisation (15 min). */
    const val PERIODE_MS = 15 * 60_000L
    /** Regroupement des demandes avant une synchronisation immédiate. */
    const val REGROUPEMENT_MS = 10_000L
    /** Taille maximale visée pour le corps d'une requête. */
    const val CORPS_MAX = 200_000
    /** Valeur du champ `format` d'une sauvegarde. */
    const val FORMAT = "ace-radios-sauvegarde"

    private val ID = Regex("")
    private val CLE_AIME = Regex("")
    private val MARQUES = Regex("")
    private val CROCHETS = Regex("")
    private val FEAT = Regex("\\s(feat\\.?|ft\\.?|featuring)\\s.*$")
    private val AUTRES = Regex("")

    /** Types synchronisés de base et types étendus. */
    val TYPES_BASE = setOf("favori", "aime", "ecoute")
    val TYPES_ETENDUS = setOf("pochette", "titre", "extrait", "station_reglage")
    /** Les types étendus ne sont synchronisés que si ce drapeau est levé. */
    @Volatile var typesEtendus: Boolean = true

    /** Types effectivement synchronisés maintenant = base + étendus si le drapeau est levé. */
    fun typesAcceptes(): Set<String> = if (typesEtendus) TYPES_BASE + TYPES_ETENDUS else TYPES_BASE

    /** Méthodes de détection de titre acceptées. */
    val METHODES_TITRE = setOf("api", "", "", "collecte", "reconnaissance")

    /** Sources de pochette acceptées. */
    val SOURCES_POCHETTE = setOf("", "", "", "")

    /** Préfixe des liens YouTube Music des titres aimés. */
    const val YOUTUBE = "https://music.youtube.com/watch?v="

    /**
     * Vérifie qu'une URL de pochette peut être synchronisée : https, hôte public
     * (refus de localhost, des IP privées/réservées), pas d'identifiants dans
     * l'URL, port implicite ou 443, au plus 2048 caractères.
     */
    fun urlPublique(u: String?): Boolean {
        if (u == null || u.length > 2048) return false
        // Aucun caractère d'espacement ou de contrôle.
        if (u.any { it.isWhitespace() || it in '\u0000'..'\u001F' || it == '\u007F' }) return false
        val uri = runCatching { URI(u) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        if (uri.rawUserInfo != null) return false // identifiants dans l'URL : jamais
        if (uri.port != -1 && uri.port != 443) return false
        val hote = uri.host?.lowercase()?.trimEnd('.') ?: return false
        if (hote == "localhost") return false
        if ("." !in hote) return false
        if (hote.endsWith(".localhost") || hote.endsWith(".local")
            || hote.endsWith(".lan") || hote.endsWith(".internal")) return false
        val adresse = hote.trim('[', ']')
        // IP littérale privée/réservée ? (IPv4)
        if (adresse.matches(Regex("^[0-9.]+$"))) {
            val o = adresse.split(".").mapNotNull { it.toIntOrNull() }
            if (o.size != 4) return false
            if (o[0] == 10 || o[0] == 127 || o[0] == 0) return false          // privées/loopback
            if (o[0] == 172 && o[1] in 16..31) return false                   // 172.16/12
            if (o[0] == 192 && o[1] == 168) return false                      // 192.168
            if (o[0] == 169 && o[1] == 254) return false                      // lien-local
            if (o[0] >= 224) return false                                     // multicast/réservé
            if (o[0] == 100 && o[1] in 64..127) return false                  // CGNAT 100.64/10
        }
        // Littéral IPv6 : refusé.
        if (':' in adresse) return false
        return true
    }

    /**
     * Données de la pochette choisie pour un titre (clé = clé du titre). `aucune`
     * enregistre le choix « sans pochette » ; `exclues` = alternatives écartées
     * (URL publiques ou identifiants acceptés).
     */
    fun donneesPochette(
        artiste: String,
        titre: String,
        url: String?,
        source: String? = null,
        choisiLe: Long? = null,
        exclues: List<String> = emptyList(),
        aucune: Boolean = false,
    ): Pair<String, JsonObject>? {
        val cle = cleAime(artiste, titre)
        if (!CLE_AIME.matches(cle) || titre.isBlank()) return null
        if (artiste.length > 200 || titre.length > 200) return null
        val url2 = url?.takeIf { urlPublique(it) && !aucune }
        val exclues2 = exclues
            .filter { urlPublique(it) || POCHETTE_MBID.matches(it) }
            .distinct().takeLast(20)
        if (url2 == null && exclues2.isEmpty() && !aucune) return null
        val o = buildJsonObject {
            put("artiste", artiste)
            put("titre", titre)
            if (aucune) put("aucune", true)
            if (url2 != null) {
                put("url", url2)
                source?.takeIf { it in SOURCES_POCHETTE }?.let { put("source", it) }
                choisiLe?.takeIf { it > 0 }?.let { put("choisi_le", it) }
            }
            if (exclues2.isNotEmpty()) put("exclues", JsonArray(exclues2.map { JsonPrimitive(it) }))
        }
        return cle to o
    }

    /** Forme acceptée d'une alternative exclue autre qu'une URL. */
    private val POCHETTE_MBID = Regex("")

    /** Réglage `pochette_radio` d'une station (clé = identifiant de la station). */
    fun donneesStationReglage(stationId: String): Pair<String, JsonObject>? {
        if (!PochetteRadio.ID_STATION.matches(stationId)) return null
        val o = buildJsonObject { put("pochette_radio", true) }
        return stationId to o
    }

    /** Données d'un titre détecté sur une station (clé = station + `|` + début). */
    fun donneesTitre(
        station: String,
        artiste: String,
        titre: String,
        debut: Long,
        fin: Long?,
        methode: String?,
    ): Pair<String, JsonObject>? {
        if (!ID.matches(station) || titre.isBlank() || debut <= 0) return null
        if (methode !in METHODES_TITRE) return null
        val cle = "$station|$debut"
        val o = buildJsonObject {
            put("station", station)
            put("debut", debut)
            put("artiste", artiste.take(200))
            put("titre", titre.take(200))
            // Fin retenue seulement si elle suit le début de moins de 86 400.
            if (fin != null && fin > debut && fin <= debut + 86400) put("", fin)
            put("methode", methode!!)
        }
        return cle to o
    }

    /**
     * Données d'un extrait reconnu (clé = sha256 des empreintes) : métadonnées
     * et empreintes encodées, au plus 4000 empreintes.
     */
    fun donneesExtrait(
        artiste: String,
        titre: String,
        station: String?,
        position: Int?,
        duree: Int,
        empreintes: List<Empreinte>,
    ): Pair<String, JsonObject>? {
        val tries = empreintes.take(4000)
        if (titre.isBlank() || tries.isEmpty()) return null
        val codes = Empreintes.encoder(tries)
        val cle = Empreintes.sha256(tries)
        val o = buildJsonObject {
            put("artiste", artiste.take(200))
            put("titre", titre.take(200))
            put("algo", 1)
            put("duree", duree.coerceIn(3, 60))
            if (station != null && ID.matches(station)) put("station", station)
            if (position != null && position in 0..3600) put("position", position)
            put("empreintes", codes)
        }
        return cle to o
    }

    /** Forme normalisée d'un artiste ou d'un titre, base des clés de titre. */
    fun normaliser(texte: String): String {
        var s = Normalizer.normalize(texte, Normalizer.Form.NFKD).lowercase()
        s = MARQUES.replace(s, "")
        s = CROCHETS.replace(s, " ")
        s = FEAT.replace(s, " ")
        s = s.replace("&", "").replace("", "").replace("", "")
        s = AUTRES.replace(s, " ").trim()
        return s.split(Regex(" +")).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Clé d'un titre : artiste et titre normalisés, séparés par `|`. */
    fun cleAime(artiste: String, titre: String): String =
        "${normaliser(artiste)}|${normaliser(titre)}"

    fun idValide(id: String): Boolean = ID.matches(id)

    /**
     * Données d'un titre aimé (clé = clé du titre). Avec `avis` -1 (je n'aime pas),
     * aucun lien n'est envoyé, seulement l'avis.
     */
    fun donneesAime(
        artiste: String,
        titre: String,
        le: Long?,
        youtube: String?,
        avis: Int = 1,
    ): Pair<String, JsonObject>? {
        val cle = cleAime(artiste, titre)
        if (!CLE_AIME.matches(cle) || artiste.length > 200 || titre.length > 200) return null
        val o = buildJsonObject {
            put("artiste", artiste)
            put("titre", titre)
            if (le != null && le > 0) put("", le)
            if (youtube != null && VIDEO.matches(youtube) && avis != -1) {
                put("url", YOUTUBE + youtube)
            }
            if (avis == -1) put("avis", -1)
        }
        return cle to o
    }

    private val VIDEO = Regex("")

    /** Données d'une écoute (clé = station + `|` + début) ; une écoute ouverte sans durée n'est pas envoyée. */
    fun donneesEcoute(e: Ecoute): Pair<String, JsonObject>? {
        if (!ID.matches(e.station) || e.debut <= 0 || (e.ouverte && e.duree == 0L)) return null
        val cle = "${e.station}|${e.debut}"
        val o = buildJsonObject {
            put("station", e.station)
            put("debut", e.debut)
            put("duree", e.duree.coerceIn(0, 86400))
        }
        return cle to o
    }

    /** Forme canonique de `donnees` : inutile de renvoyer un élément inchangé. */
    fun canon(e: JsonElement): String = when (e) {
        is JsonObject -> e.keys.sorted().joinToString(",", "{", "}") { JsonPrimitive(it).toString() + ":" + canon(e[it]!!) }
        is JsonArray -> e.joinToString(",", "[", "]") { canon(it) }
        else -> e.toString()
    }

    /**
     * Delta montant : éléments locaux nouveaux ou modifiés, puis suppressions des
     * éléments connus disparus du local (hors titres, extraits et écoutes de plus
     * d'un an).
     */
    fun envois(local: Map<String, JsonObject>, connus: Map<String, Connu>, maintenantMs: Long): List<ElementSynchro> {
        val out = ArrayList<ElementSynchro>()
        // Ajouts et modifications, pour les types acceptés maintenant.
        for ((cle, donnees) in local) {
            val type = cle.substringBefore('|')
            if (type !in typesAcceptes()) continue
            if (connus[cle]?.supprime != true && connus[cle]?.d == canon(donnees)) continue
            val id = cle.split('|', limit = 2)
            out.add(ElementSynchro(type = id[0], cle = id[1], maj = maintenantMs, supprime = false, donnees = donnees))
        }
        // Suppressions locales ; les écoutes de plus d'un an ne sont plus signalées.
        val seuilEcoute = maintenantMs / 1000 - ECOUTES_DUREE_S
        for ((cle, connu) in connus) {
            if (cle in local || connu.supprime) continue
            val id = cle.split('|', limit = 2)
            val type = id[0]
            if (type !in typesAcceptes()) continue
            if (type == "titre" || type == "extrait") continue
            if (type == "ecoute" && (id[1].substringAfterLast('|').toLongOrNull() ?: 0L) < seuilEcoute) continue
            out.add(ElementSynchro(type = type, cle = id[1], maj = maintenantMs, supprime = true))
        }
        return out
    }

    /** Corps JSON d'une requête ; `accordPodcasts` ajoute le drapeau `podcasts`. */
    fun corps(curseur: Long, generation: String?, lot: List<ElementSynchro>, accordPodcasts: Boolean = false): String = JsonObject(buildMap<String, JsonElement> {
        put("curseur", JsonPrimitive(curseur))
        if (generation != null) put("generation", JsonPrimitive(generation))
        if (accordPodcasts) put("podcasts", JsonPrimitive(true))
        put("changements", JsonArray(lot.map { el ->
            JsonObject(buildMap<String, JsonElement> {
                put("type", JsonPrimitive(el.type)); put("", JsonPrimitive(el.cle)); put("", JsonPrimitive(el.maj))
                if (el.supprime) put("supprime", JsonPrimitive(true))
                else put("donnees", el.donnees)
            })
        }))
    }).toString()

    private fun lirePodcast(o: JsonObject?): ElementSynchro? {
        val type = texte(o, "type")?.takeIf { it in ReglesPodcasts.TYPES } ?: return null
        val cle = texte(o, "") ?: return null
        val maj = (o?.get("") as? JsonPrimitive)?.longOrNull ?: 0L
        val supprime = (o?.get("supprime") as? JsonPrimitive)?.booleanOrNull == true
        val donnees = o?.get("donnees") as? JsonObject ?: JsonObject(emptyMap())
        return ElementSynchro(type, cle, maj, supprime, donnees)
    }

    /**
     * Refus de forme (400 `schema`) d'un élément podcast du lot : l'élément fautif
     * est retiré du lot ; si le message vise le type, le site est jugé trop ancien.
     * Rend null quand le refus ne concerne pas un élément podcast.
     */
    private fun refusPodcast(js: JsonObject?, lot: List<ElementSynchro>, pod: PontPodcasts): List<ElementSynchro>? {
        val index = if (texte(js, "erreur") == "schema")
            entier(js, "index")?.toInt() else null
        if (index == null || index !in lot.indices || lot[index].type !in ReglesPodcasts.TYPES) return null
        if ("^Élément \\d+ : type :".toRegex().containsMatchIn(texte(js, "message").orEmpty()))
            pod.siteTropAncien()
        else pod.refuse(lot[index])
        return lot.filterIndexed { i, e -> i != index && (pod.autorise() || e.type !in ReglesPodcasts.TYPES) }
    }

    // Lecture souple d'un changement reçu.
    private fun lireElement(o: JsonObject?): ElementSynchro? {
        val type = texte(o, "type")?.takeIf { it in typesAcceptes() } ?: return null
        val cle = texte(o, "") ?: return null
        val maj = (o?.get("") as? JsonPrimitive)?.longOrNull ?: 0L
        val supprime = (o?.get("supprime") as? JsonPrimitive)?.booleanOrNull == true
        val donnees = o?.get("donnees") as? JsonObject ?: JsonObject(emptyMap())
        return ElementSynchro(type, cle, maj, supprime, donnees)
    }

    /**
     * Une synchronisation complète. [poster] : (corps) → Triple(code HTTP, corps de
     * réponse, délai Retry-After en s).
     */
    fun synchroniser(
        etat0: EtatSynchro,
        site: String,
        copie: CopieLocale,
        maintenantMs: Long,
        poster: (String) -> Triple<Int, String, Long?>,
    ): EtatSynchro = synchroniser(etat0, site, copie, maintenantMs, null, poster)

    /**
     * Synchronisation avec, si [podcasts] n'est pas null, les éléments podcasts
     * du pont.
     */
    fun synchroniser(
        etat0: EtatSynchro,
        site: String,
        copie: CopieLocale,
        maintenantMs: Long,
        podcasts: PontPodcasts?,
        poster: (String) -> Triple<Int, String, Long?>,
    ): EtatSynchro {
        // Site changé → état vierge.
        val e0 = if (etat0.site != site) EtatSynchro(site = site) else etat0
        if (maintenantMs < e0.pasAvant) return e0
        // Copie de travail des éléments connus.
        val f = e0.connus.toMutableMap()
        val local = copie.elements()
        var reste = envois(local, f, maintenantMs)
        var curseur = e0.curseur
        if (podcasts != null) {
            if (podcasts.relireTout()) curseur = 0L
            podcasts.observer()
            reste = reste + podcasts.preparerEnvois().orEmpty()
        }
        var generation = e0.generation
        var siteActif = e0.actif

        repeat(40) { // au plus 40 requêtes par synchronisation
            val lot = ArrayList<ElementSynchro>()
            var poids = 200
            for (el in reste) {
                if (lot.size >= PAR_REQUETE) break
                val coutEl = el.cle.length + canon(el.donnees).length + 80
                if (lot.isNotEmpty() && poids + coutEl > CORPS_MAX) break
                lot.add(el); poids += coutEl
            }
            reste = reste.drop(lot.size)
            val accord = podcasts?.accordAEnvoyer() == true
            val (code, texteReponse, retryAfter) = poster(corps(curseur, generation, lot, accord))
            val reponse = objet(analyser(texteReponse))

            // Refus de forme d'un élément podcast : il sort du lot, le reste repart.
            val corrige = if (code == 400 && podcasts != null)
                refusPodcast(reponse, lot, podcasts) else null
            if (corrige != null) { reste = corrige + reste; return@repeat }

            if (SuiviRefuse.est(code)) {
                return e0.copy(curseur, generation, f, e0.derniere, null, siteActif, site,
                    SuiviRefuse.pasAvant(maintenantMs), true)
            }
            if (code != 200 || reponse == null) {
                return e0.copy(
                    curseur, generation, f, e0.derniere,
                    if (code == 0) "site injoignable" else "HTTP $code" + (texte(reponse, "erreur")?.let { " ($it)" } ?: ""),
                    siteActif, site,
                    if (code == 429) maintenantMs + (retryAfter ?: 60L).coerceIn(30L, 3600L) * 1000 else 0L,
                    false,
                )
            }
            // Le site n'accepte plus la synchronisation : arrêt sans erreur.
            if ((reponse["synchro"] as? JsonPrimitive)?.booleanOrNull == false) {
                return e0.copy(curseur, generation, f, maintenantMs / 1000, null, false, site, 0L, false)
            }
            if (podcasts != null) {
                if (accord) podcasts.accordEnvoye()
                podcasts.recalerHorloge(entier(reponse, "serveur_ms"), maintenantMs)
                podcasts.serveur((reponse["podcasts"] as? JsonPrimitive)?.booleanOrNull)
            }
            // Réinitialisation demandée : tout le local accepté repart depuis le curseur 0.
            if ((reponse["reinitialiser"] as? JsonPrimitive)?.booleanOrNull == true) {
                generation = texte(reponse, "generation")
                f.clear()
                val candidats = local.filterKeys { typesAcceptes().contains(it.substringBefore('|')) }
                reste = candidats.map { (k, d) -> ElementSynchro(k.substringBefore('|'), k.substringAfter('|'), maintenantMs, false, d) }
                if (podcasts != null) { podcasts.toutRenvoyer(); reste += podcasts.preparerEnvois().orEmpty() }
                curseur = 0L; siteActif = true
                return@repeat
            }
            texte(reponse, "generation")?.let { generation = it }
            // Historique refusé par le site : écoutes et titres envoyés ne sont pas mémorisés.
            val sansHistorique = (reponse["historique"] as? JsonPrimitive)?.booleanOrNull == false
            podcasts?.envoye(lot.filter { it.type in ReglesPodcasts.TYPES })
            for (el in lot) if (el.type !in ReglesPodcasts.TYPES
                && ((el.type != "ecoute" && el.type != "titre") || !sansHistorique)
            ) f[el.id] = Connu(el.maj, el.supprime, if (el.supprime) null else canon(el.donnees))

            val recus = ArrayList<ElementSynchro>()
            for (js in reponse["changements"]?.let { liste(it) } ?: emptyList()) {
                val podcast = if (podcasts != null) lirePodcast(objet(js)) else null
                if (podcast != null) { recus.add(podcast); continue }
                val el = lireElement(objet(js)) ?: continue
                val connu = f[el.id]
                if (connu != null && connu.maj >= el.maj) continue
                if (runCatching { copie.appliquer(el) }.isFailure) continue // un élément refusé ne bloque pas les autres
                f[el.id] = Connu(el.maj, el.supprime, if (el.supprime) null else canon(el.donnees))
            }
            if (podcasts != null && recus.isNotEmpty()) podcasts.recevoir(recus)
            entier(reponse, "curseur")?.let { curseur = it }
            if (reste.isNotEmpty()) { siteActif = true; return@repeat }
            if ((reponse["suite"] as? JsonPrimitive)?.booleanOrNull == true) { siteActif = true; return@repeat }
            return e0.copy(curseur, generation, f, maintenantMs / 1000, null, true, site, 0L, false)
        }
        return e0.copy(curseur, generation, f, maintenantMs / 1000, null, siteActif, site, 0L, false)
    }

    /** Export d'une sauvegarde : préférences (favoris, réglages), titres aimés et écoutes. */
    fun exporter(sauvegarde: Sauvegarde, exporteLe: String): String = buildJsonObject {
        put("format", FORMAT)
        put("version", 1)
        put("exporte_le", exporteLe)
        put("programme", "ace-radios-android")
        put("preferences", buildJsonObject {
            put("favoris", JsonArray(sauvegarde.favoris.map { JsonPrimitive(it) }))
            put("reglages", JsonObject(emptyMap()))
        })
        put("titres_aimes", JsonArray(sauvegarde.titres.map { t ->
            buildJsonObject {
                put("artiste", t.artiste); put("titre", t.titre)
                if (t.le != null) put("", t.le)
                if (t.youtube != null && t.avis != -1) put("url", YOUTUBE + t.youtube)
                if (t.avis == -1) put("avis", -1)
            }
        }))
        put("ecoutes", JsonArray(sauvegarde.ecoutes.map { e ->
            buildJsonObject { put("station", e.station); put("debut", e.debut); put("duree", e.duree) }
        }))
    }.toString()

    data class Sauvegarde(
        val favoris: List<String>,
        val titres: List<TitreSauve>,
        val ecoutes: List<Ecoute>,
    )

    data class TitreSauve(
        val artiste: String,
        val titre: String,
        val le: Long?,
        val youtube: String?,
        /** 1 = aimé, −1 = « je n’aime pas ». */
        val avis: Int,
    )

    /**
     * Import d'une sauvegarde. Les favoris sont filtrés par validité d'ID ; les
     * titres et écoutes sont lus dans `compte.synchronisation` s'il existe, sinon
     * à la racine. Un fichier trop gros ou d'un autre format est refusé.
     */
    fun importer(texte: String): Sauvegarde {
        require(texte.length <= 8_388_608) { "Sauvegarde trop grosse (8 Mo au plus)." }
        val doc = objet(analyser(texte))
        require(doc != null && texte(doc, "format") == FORMAT) { "Ce fichier n'est pas une sauvegarde acé webRadio." }
        val version = entier(doc, "version")
        require(version != null && version == 1L) { "Ce fichier n'est pas une sauvegarde acé webRadio." }
        val preferences = objet(doc["preferences"])
        val favoris = (preferences?.get("favoris")?.let { liste(it) } ?: emptyList())
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.filter { ID.matches(it) }
        val compte = objet(doc["compte"])
        val synchro = objet(compte?.get("synchronisation"))
        val src = synchro ?: doc
        val titres = (src["titres_aimes"]?.let { liste(it) } ?: emptyList()).mapNotNull { el ->
            val o = objet(el)
            val titre = texte(o, "titre")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val url = texte(o, "url"); val artiste = texte(o, "artiste").orEmpty()
            TitreSauve(
                artiste.take(200), titre.take(200), entier(o, ""),
                // Une URL abîmée s'efface, le titre reste.
                url?.takeIf { it.startsWith(YOUTUBE) }?.removePrefix(YOUTUBE)?.takeIf { VIDEO.matches(it) },
                if (entier(o, "avis") == -1L) -1 else 1,
            )
        }
        val ecoutes = (src["ecoutes"]?.let { liste(it) } ?: emptyList()).mapNotNull { el ->
            val o = objet(el)
            val station = texte(o, "station")?.takeIf { ID.matches(it) } ?: return@mapNotNull null
            val debut = entier(o, "debut") ?: return@mapNotNull null
            Ecoute(station, debut, (entier(o, "duree") ?: 0L).coerceIn(0L, 86400L))
        }
        return Sauvegarde(favoris, titres, ecoutes)
    }

    /**
     * Fusion d'écoutes par station et début (la plus longue durée est gardée),
     * triées par début.
     *
     * @param retirees paires à retirer du résultat.
     */
    fun fusionnerEcoutes(
        l: List<Ecoute>,
        entrees: List<Ecoute>,
        retirees: Set<Pair<String, Long>> = emptySet(),
    ): List<Ecoute> {
        val m = LinkedHashMap<Pair<String, Long>, Ecoute>()
        for (e in l) m[e.station to e.debut] = e
        for (e in entrees) m[e.station to e.debut] = m[e.station to e.debut]?.let { it.copy(duree = max(it.duree, e.duree)) } ?: e.copy(ouverte = false)
        for (k in retirees) m.remove(k)
        return m.values.sortedBy { it.debut }
    }
}
