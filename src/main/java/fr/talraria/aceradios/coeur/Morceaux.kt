package fr.talraria.aceradios.coeur

import java.time.Year
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Identification des morceaux via MusicBrainz et échange de leurs métadonnées
 * avec le site (`morceaux.php`, `morceaux-a-enrichir.php`).
 */
object Morceaux {
    /** Rôles MusicBrainz que l'on capture (→ libellé public). */
    val ROLES = mapOf(
        "producer" to "producteur",
        "mix" to "mixage",
        "engineer" to "ingenieur",
        "recording" to "ingenieur",
        "composer" to "compositeur",
        "lyricist" to "auteur",
        "writer" to "auteur",
        "librettist" to "auteur",
    )

    /** URL d'une fiche enregistrement (+ relations artiste/œuvre et ISRC). */
    fun urlRecording(mbid: String): String =
        "https://musicbrainz.org/ws/2/recording/$mbid?inc=artist-rels+work-rels+isrcs&fmt=json"

    /** URL d'une fiche œuvre (relations compositeur/auteur). */
    fun urlWork(id: String): String =
        "https://musicbrainz.org/ws/2/work/$id?inc=artist-rels&fmt=json"

    /** URL d'une fiche release (label + pays de sortie). */
    fun urlRelease(mbid: String): String =
        "https://musicbrainz.org/ws/2/release/$mbid?inc=labels&fmt=json"

    /**
     * URL des *releases* officielles attachées à un enregistrement, avec leur
     * *release-group* et leurs crédits d'artiste.
     */
    fun urlParutions(mbid: String): String =
        "https://musicbrainz.org/ws/2/release?recording=$mbid&inc=release-groups+artist-credits&status=official&limit=100&fmt=json"

    /**
     * Complète [i] avec le tuple (release, release-group, album, année, type)
     * extrait d'une parution choisie ([p] = objet `release` de l'API release?recording=…).
     * Chaque valeur absente ou invalide garde celle de [i].
     */
    fun avecParution(i: InfosMorceau, p: JsonObject?): InfosMorceau {
        if (p == null) return i
        val rg = p["release-group"].objet()
        // Each field falls back to [i] on its own, so the result may mix values from [p] and from
        // [i].
        val release = p.texte("id")?.takeIf { MBID.matches(it) } ?: i.release
        val releaseGroup = rg?.texte("id")?.takeIf { MBID.matches(it) } ?: i.releaseGroup
        // Titre de la parution = nom de l'album.
        val album = p.texte("title")?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: i.album
        val annee = Parutions.annee(p) ?: i.annee
        val typeParution = Parutions.type(p) ?: i.typeParution
        return i.copy(release = release, releaseGroup = releaseGroup, album = album, annee = annee, typeParution = typeParution)
    }

    fun lienRecording(mbid: String) = "https://musicbrainz.org/recording/$mbid"

    fun lienRelease(mbid: String) = "https://musicbrainz.org/release/$mbid"

    /**
     * Décide si un morceau est à (re)résoudre.
     * Une entrée absente ou antérieure à la règle 3 l'est toujours ; sinon on
     * revérifie après [DUREE_TROUVE_S] si le morceau a été trouvé, après
     * [DUREE_INTROUVABLE_S] s'il est introuvable.
     */
    fun aChercher(e: EntreeMorceau?, maintenantS: Long): Boolean {
        // Entries resolved under a rule older than 3 are always retried, whatever their age.
        if (e == null || e.regle < 3) return true
        val delai = if (e.infos != null) DUREE_TROUVE_S else DUREE_INTROUVABLE_S
        // A found entry is rechecked 7,776,000 s (90 days) after e.le, and a not-found one after
        // 2,592,000 s (30 days).
        return maintenantS - e.le >= delai
    }

    /**
     * Retire l'année des entrées résolues avant la règle 3 (années douteuses).
     * Préserve le reste des infos déjà connues — seule l'année est effacée.
     */
    fun sansAnneesDouteuses(m: Map<String, EntreeMorceau>): Map<String, EntreeMorceau> =
        m.mapValues { (_, e) ->
            val i = e.infos
            // Only the year is cleared. The entry keeps its regle below 3, so aChercher still
            // returns true for it and it is resolved again.
            if (e.regle < 3 && i != null && i.annee != null) e.copy(infos = i.copy(annee = null)) else e
        }

    /** Année depuis une date MusicBrainz (`AAAA` ou `AAAA-MM-JJ`), null sinon. */
    private fun annee(date: String?) =
        date?.take(4)?.toIntOrNull()?.takeIf { it in 1900..2100 }

    /**
     * Choisit, dans une réponse de la recherche, le premier enregistrement
     * acceptable : un score ≥ [SCORE_MIN], un MBID valide, un artiste crédité
     * qui concorde avec l'artiste annoncé, et — si la durée annoncée est connue —
     * une durée compatible (±[ECART_DUREE_S] s). Un « live » ou un « remix »,
     * à moins que le titre ne l'annonce, est écarté (on cherche le studio).
     */
    fun choisir(texte: String, artiste: String, titre: String, dureeS: Int? = null): InfosMorceau? {
        val r = texte.analyser().objet() ?: return null
        // Items that are not objects are skipped.
        val enregistrements = r["recordings"].liste().orEmpty().mapNotNull { it.objet() }
        val cibles = Correspondance.artistes(artiste)
        // When the announced title itself contains a non-studio term, live and remix candidates
        // are kept for every recording.
        val annonceLive = PAS_STUDIO.containsMatchIn(titre)
        for (e in enregistrements) {
            // A missing score counts as 0, which is always below SCORE_MIN.
            val score = e.entier("score")?.toInt() ?: 0
            if (score < SCORE_MIN) continue
            val mbid = e.texte("id")?.takeIf { MBID.matches(it) } ?: continue
            // Names are joined with spaces only for matching. The displayed credited name is built
            // separately with joinphrases.
            val credits = e["artist-credit"].liste().orEmpty()
                .joinToString(" ") { it.objet().texte("name").orEmpty() }
            val trouves = Correspondance.artistes(credits)
            val concordancent = cibles.any { c ->
                trouves.any { t -> t == c || t.contains(c) || c.contains(t) }
            }
            // An artist mismatch rejects a recording only when both sides yield names. Matching is
            // equality or containment in either direction, and an empty list on either side skips
            // the check.
            if (cibles.isNotEmpty() && trouves.isNotEmpty() && !concordancent) continue
            // Durée annoncée par la radio : si les deux sont connues, elles
            // doivent concorder. Sinon, on ne filtre pas sur la durée.
            val dureeTrouvee = e.entier("length")?.let { (it / 1000).toInt() }?.takeIf { it in 1..3600 }
            // Filters only when both durations are known. With ECART_DUREE_S = 15, an announced
            // 200 s accepts 185 to 215 s and rejects 216 s.
            if (dureeS != null && dureeTrouvee != null && abs(dureeS - dureeTrouvee) > ECART_DUREE_S) continue
            // Version studio par défaut : on écarte les enregistrements live/remix
            // (balisés dans la désambiguïsation ou le titre), à moins que le titre
            // annoncé ne les mentionne.
            if (!annonceLive) {
                if (PAS_STUDIO.containsMatchIn(e.texte("disambiguation").orEmpty())) continue
                if (PAS_STUDIO.containsMatchIn(e.texte("title").orEmpty())) continue
            }
            val parution = Parutions.choisir(e, artiste, titre)
            val releaseMbid = parution.texte("id")?.takeIf { MBID.matches(it) }
            // Release-group de la parution choisie.
            val releaseGroup = parution?.let { choisirRg(it) }.texte("id")?.takeIf { MBID.matches(it) }
            // The album is the title of the chosen release, trimmed and capped at 200 characters.
            val album = parution.texte("title")?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
            val typeParution = parution?.let { Parutions.type(it) }
            // Hyphens are removed before the pattern check, and the first ISRC that then matches
            // is kept.
            val isrc = e["isrcs"].liste().orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.content?.replace("-", "") }
                .firstOrNull { ISRC.matches(it) }
            // Nom crédité composé (avec joinphrases) et titre exact de l'enregistrement.
            val credite = e["artist-credit"].liste().orEmpty()
                .joinToString("") { ac -> (ac.objet().texte("name") ?: "") + (ac.objet().texte("joinphrase") ?: "") }
                .trim().take(200).takeIf { it.isNotEmpty() }
            val titreEnregistre = e.texte("title")?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
            // The year (fifth argument) is left null here. avecParution fills it from a chosen
            // release.
            return InfosMorceau(
                mbid, releaseMbid, releaseGroup, album, null, dureeTrouvee,
                isrc, score.coerceIn(0, 100),
                typeParution = typeParution, artisteCredite = credite, titreEnregistre = titreEnregistre,
            )
        }
        // No recording passed every filter.
        return null
    }

    private fun choisirRg(parution: JsonObject) = parution["release-group"].objet()

    /** Projette les relations d'artiste reconnues en [Credit] avec libellé public. */
    private fun credits(relations: List<JsonObject>): List<Credit> =
        relations.mapNotNull { r ->
            val role = ROLES[r.texte("type")] ?: return@mapNotNull null
            // Relations with an unknown type, no artist object or a blank name are skipped.
            val a = r["artist"].objet() ?: return@mapNotNull null
            val nom = a.texte("name")?.trim()?.take(200)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // The artist MBID is optional: an invalid id is dropped but the credit is kept.
            Credit(role, nom, a.texte("id")?.takeIf { id -> MBID.matches(id) })
        }

    /**
     * Lit une fiche enregistrement : crédits d'artiste directs, premier ISRC
     * valide et MBID (distincts) des œuvres rattachées.
     */
    fun lireRecording(texte: String): Triple<List<Credit>, String?, List<String>> {
        // Text that is not a JSON object gives no credits, no ISRC and no works.
        val r = texte.analyser().objet() ?: return Triple(emptyList(), null, emptyList())
        val relations = r["relations"].liste().orEmpty().mapNotNull { it.objet() }
        val isrc = r["isrcs"].liste().orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.content?.replace("-", "") }
            .firstOrNull { ISRC.matches(it) }
        val oeuvres = relations.filter { it.texte("target-type") == "work" }
            .mapNotNull { it["work"].objet().texte("id") }
            .filter { id -> MBID.matches(id) }
            .distinct()
        val artistes = credits(relations.filter { it.texte("target-type") == "artist" })
        return Triple(artistes, isrc, oeuvres)
    }

    /** Crédits portés sur une fiche œuvre (compositeur, auteur…). */
    fun lireWork(texte: String): List<Credit> {
        val relations = texte.analyser().objet()?.get("relations").liste().orEmpty()
            .mapNotNull { it.objet() }
        return credits(relations.filter { it.texte("target-type") == "artist" })
    }

    /** Label et pays d'une release. Pays en ISO-2 (majuscules). */
    fun lireRelease(texte: String): Pair<String?, String?> {
        val r = texte.analyser().objet() ?: return null to null
        // The first label-info entry that has a label name is used.
        val label = r["label-info"].liste().orEmpty().firstNotNullOfOrNull { it.objet()?.get("label").objet().texte("name") }
            ?.trim()?.take(200)?.takeIf { it.isNotEmpty() }
        // The value is uppercased before the check, so "fr" becomes "FR". Anything other than two
        // letters gives null.
        val pays = r.texte("country")?.uppercase()?.takeIf { it.matches(Regex("^[A-Z]{2}$")) }
        return label to pays
    }

    /**
     * Fusionne les compléments MusicBrainz dans [i] :
     *  - l'ISRC (déjà connu, ou à défaut lu sur la fiche enregistrement) ;
     *  - le label + le pays (release), à défaut ceux de [i] ;
     *  - les crédits directs de l'enregistrement + ceux des œuvres rattachées,
     *    dédoublonnés (rôle|nom), bornés à 30.
     */
    fun completer(
        i: InfosMorceau,
        recording: Triple<List<Credit>, String?, List<String>>?,
        works: List<List<Credit>>,
        release: Pair<String?, String?>?,
    ): InfosMorceau {
        // An ISRC already in [i] wins over the recording's, whereas label and country from the
        // release override those of [i].
        val isrc = i.isrc ?: recording?.second
        val label = release?.first ?: i.label
        val pays = release?.second ?: i.pays
        // Recording credits come before work credits, so on a duplicate role|nom the recording's
        // entry, with its artist MBID, is kept. The cap of 30 applies after deduplication.
        val dejaVus = (recording?.first.orEmpty() + works.flatten())
            .distinctBy { "${it.role}|${it.nom}" }
        return i.copy(isrc = isrc, label = label, pays = pays, credits = dejaVus.take(30))
    }

    /** Corps JSON envoyé au site selon le résultat (trouvé ou introuvable). */
    fun corps(artiste: String, titre: String, i: InfosMorceau?): String = buildJsonObject {
        // Format version of the body.
        put("v", 1)
        put("artiste", artiste.take(200))
        put("titre", titre.take(200))
        // A not-found result carries only this flag and no MusicBrainz fields.
        if (i == null) {
            put("introuvable", true)
        } else {
            champs(i).forEach { (k, v) -> put(k, v) }
        }
    }.toString()

    /** Champs MusicBrainz de [i] pour le site, validés et bornés. */
    fun champs(i: InfosMorceau): JsonObject = buildJsonObject {
        put("mbid_recording", i.mbid)
        i.release?.let { put("mbid_release", it) }
        i.releaseGroup?.let { put("mbid_release_group", it) }
        i.album?.let { put("album", it.take(200)) }
        // The upper bound is the current year plus one, evaluated at each call. A year outside the
        // range is omitted rather than sent.
        i.annee?.takeIf { it in 1900..Year.now().value + 1 }?.let { put("annee", it) }
        i.dureeS?.takeIf { it in 1..3600 }?.let { put("duree_s", it) }
        i.isrc?.takeIf { ISRC.matches(it) }?.let { put("isrc", it) }
        i.score?.let { put("score", it.coerceIn(0, 100)) }
        i.label?.let { put("label", it.take(200)) }
        i.pays?.let { put("pays", it) }
        // Any other type is omitted from the body.
        i.typeParution?.takeIf { it in setOf("single", "ep", "album") }?.let { put("type_parution", it) }
        if (i.credits.isNotEmpty()) {
            putJsonArray("credits") {
                // Capped again so that any InfosMorceau, not only one built by completer, sends at
                // most 30 credits.
                i.credits.take(30).forEach { c ->
                    addJsonObject {
                        put("role", c.role)
                        put("nom", c.nom)
                        c.mbidArtiste?.let { put("mbid_artiste", it) }
                    }
                }
            }
        }
    }

    /**
     * Morceaux proposés à l'enrichissement par `morceaux-a-enrichir.php`.
     * Seul le `titre` est exigé ; l'`artiste` absent devient une chaîne vide.
     */
    fun lireAEnrichir(texte: String): List<MorceauAEnrichir> {
        val r = texte.analyser().objet() ?: return emptyList()
        return r["morceaux"].liste().orEmpty().mapNotNull { el ->
            val o = el.objet() ?: return@mapNotNull null
            // Une entrée au titre vide est ignorée.
            val titre = o.texte("titre")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // A missing artist becomes an empty string rather than dropping the entry.
            MorceauAEnrichir(o.texte("artiste")?.trim().orEmpty(), titre)
        }
    }

    /**
     * Données MusicBrainz renvoyées par le site dans la réponse de `morceaux.php`.
     * Renvoie null tant que le site n'a rien stocké (MBID absent/invalide).
     */
    fun lireSite(o: JsonObject?): InfosMorceau? {
        val mbid = o.texte("mbid_recording")?.takeIf { MBID.matches(it) } ?: return null
        // Roles are accepted only as public labels (values of ROLES). Year, duration, ISRC and
        // score are not range-checked here; champs checks them when sending.
        return InfosMorceau(
            mbid = mbid,
            release = o.texte("mbid_release")?.takeIf { MBID.matches(it) },
            releaseGroup = o.texte("mbid_release_group")?.takeIf { MBID.matches(it) },
            album = o.texte("album")?.take(200),
            annee = o.entier("annee")?.toInt(),
            dureeS = o.entier("duree_s")?.toInt(),
            isrc = o.texte("isrc"),
            score = o.entier("score")?.toInt(),
            label = o.texte("label")?.take(200),
            pays = o.texte("pays"),
            credits = o?.get("credits").liste().orEmpty().mapNotNull { it.objet() }.mapNotNull { c ->
                val role = c.texte("role")?.takeIf { it in ROLES.values } ?: return@mapNotNull null
                val nom = c.texte("nom") ?: return@mapNotNull null
                Credit(role, nom, c.texte("mbid_artiste"))
            }.take(30),
            // Type de parution : retenu seulement s'il est connu (single/ep/album).
            typeParution = o.texte("type_parution")?.takeIf { it in setOf("single", "ep", "album") },
        )
    }

    /**
     * Returns at most three distinct names per role, comma-separated, or null when the role has
     * none.
     */
    private fun ligneNoms(m: InfosMorceau, role: String): String? =
        m.credits.filter { it.role == role }.map { it.nom }.distinct().take(3)
            .joinToString(", ").takeIf { it.isNotEmpty() }

    /**
     * Métadonnées d'un morceau sur UNE ligne :
     * `album (année) · label · m:ss · Produit par … · Composé par … · Écrit par …`.
     * Seules les parties connues sont affichées ; null si rien.
     */
    fun ligne(i: InfosMorceau): String? {
        // Gives "album (year)", the album alone, or the year alone.
        val p = i.album?.let { a -> i.annee?.let { "$a ($it)" } ?: a } ?: i.annee?.toString()
        // Parts keep this fixed order, and a duration of 245 s shows as "4:05". With no part
        // known, the empty join yields null.
        return listOfNotNull(
            p,
            i.label,
            i.dureeS?.let { "%d:%02d".format(it / 60, it % 60) },
            ligneNoms(i, "producteur")?.let { "Produit par $it" },
            ligneNoms(i, "compositeur")?.let { "Composé par $it" },
            ligneNoms(i, "auteur")?.let { "Écrit par $it" },
        ).joinToString(" · ").takeIf { it.isNotEmpty() }
    }

    /** MBID MusicBrainz : UUID en minuscules. */
    private val MBID =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

    /** ISRC : code normalisé (sans tiret). */
    private val ISRC = Regex("^[A-Z]{2}[A-Z0-9]{3}[0-9]{7}$")

    /**
     * Concordance minimale (sur 100, échelle MusicBrainz) pour accepter un
     * enregistrement. En dessous, le morceau est laissé introuvable.
     */
    const val SCORE_MIN = 90

    /** Durées (s) : retrouvé revérifié 3 mois, introuvable 1 mois (règle 3). */
    const val DUREE_TROUVE_S = 3L * 30 * 24 * 3600

    const val DUREE_INTROUVABLE_S = 30L * 24 * 3600

    /** Délai de rattrapage (ms). */
    const val RATTRAPAGE_MS = 5_000L

    /**
     * Écart de durée max (s) entre la durée annoncée par la radio et celle de
     * l'enregistrement MusicBrainz. Au-delà, l'enregistrement est rejeté.
     */
    const val ECART_DUREE_S = 15

    /**
     * Indicateur de version « non studio » reconnu dans un titre ou une
     * désambiguïsation : live / concert, remix / mix, acoustique, démo,
     * instrumental, karaoké, version. Un enregistrement qui porte ce terme est
     * écarté, sauf si le titre du morceau annonce lui-même ce type.
     */
    private val PAS_STUDIO = Regex(
        """\b(live|en direct|concert|remix|mix|acoustic|acoustique|demo|démo|instrumental|karaoke|version)\b""",
        RegexOption.IGNORE_CASE,
    )

    /** Chemins de l'API du site. */
    const val CHEMIN = "/api/v1/morceaux.php"
    const val CHEMIN_A_ENRICHIR = "/api/v1/morceaux-a-enrichir.php"

}
