package fr.talraria.aceradios.coeur

import java.text.Normalizer
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Historique officiel des stations : table des sources embarquée
 * (historique_officiel.json), normalisation des titres extraits, planification
 * des lectures, fusion avec nos propres lignes et préparation de l'envoi.
 * Aucun accès réseau ici.
 */
public object HistoriqueOfficiel {

    /** Nombre maxi de titres envoyés dans un même message. */
    public const val LOT_MAX: Int = 20

    /** Taille maxi d'une réponse lue. */
    public const val TAILLE_MAX: Int = 1_048_576

    /** Relecture quand aucun titre n'est connu ou que le dernier vient de finir. */
    public const val RELANCE: Long = 90L

    /** Relecture quand le dernier titre a fini depuis plus de [PAROLE]. */
    public const val RELANCE_PAROLE: Long = 300L

    /** Intervalle minimal entre deux lectures (s). */
    public const val INTERVALLE_MIN: Long = 60L

    /** Paliers de pause successifs (s). */
    public val PAUSES: LongArray = longArrayOf(300L, 900L, 3_600L)

    /** Pause après un refus (s). */
    public const val PAUSE_REFUS: Long = 3_600L

    /** Marge après la fin estimée d'un titre. */
    public const val APRES_FIN: Long = 40L

    /** Durée réputée d'un titre dont la durée est inconnue. */
    public const val SANS_DUREE: Long = 240L

    /** Un titre daté plus loin que ça dans le futur est rejeté. */
    public const val FUTUR_MAX: Long = 120L

    /** Un titre plus vieux que deux jours est écarté. */
    public const val PASSE_MAX: Long = 48L * 3_600L

    /** Mémoire des signatures déjà envoyées. */
    public const val ENVOYES_GARDE: Long = 48L * 3_600L

    /** Au-delà de ce délai après la fin du dernier titre, la relance passe à [RELANCE_PAROLE]. */
    public const val PAROLE: Long = 600L

    /** Deux relevés plus proches que ça pour un MEME titre = le meme titre : une
     *  seule entree (la plus recente gagne). */
    public const val ECART_FUSION: Long = 120L

    /** Nombre de lignes maxi rendues. */
    public const val LIMITE: Int = 50

    /** Longueur maxi d'un texte nettoyé. */
    private const val TEXTE_MAX: Int = 200

    /** Forme admise d'un slug ou d'un identifiant inséré dans une URL. */
    private val SLUG = Regex("^[a-z0-9](?:[a-z0-9-]{0,46}[a-z0-9])?$")

    /**
     * Seconds precision with a literal Z. Fractions of a second are never written.
     */
    private val ISO: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

    // ── Table d'application ──────────────────────────────────────────────

    public val TABLE: Table by lazy {
        // A missing resource gives the empty table. The table is read once, on first use.
        HistoriqueOfficiel::class.java.getResourceAsStream("historique_officiel.json")
            ?.use { Table.lire(it.readBytes().decodeToString()) } ?: Table.VIDE
    }

    /**
     * The table sees only these station fields.
     */
    public fun ref(s: Station): StationRef =
        StationRef(s.id, s.source, s.groupe, s.type, s.slug, s.site, s.scoopId)

    /** La source officielle d'une station selon la table embarquée, ou null. */
    public fun sourceDe(s: Station): Source? = TABLE.sourceDe(ref(s))

    public data class Source(
        public val nom: String,
        public val libelle: String,
        /** Mode de lecture ; "appareil" = l'appareil lit lui-même [url]. */
        public val lecture: String,
        public val lien: String?,
        public val url: String? = null,
        public val extraction: String? = null,
        public val intervalleS: Long = INTERVALLE_MIN,
        public val intervalleEcouteS: Long = 0L,
        public val lienLibelle: String? = null,
        /** Source de repli. */
        public val repli: Source? = null,
    ) {
        /** Vrai si l'appareil lit lui-même la source. */
        public val parAppareil: Boolean get() = lecture == "appareil" && url != null
    }

    public data class StationRef(
        public val id: String,
        public val source: String? = null,
        public val groupe: String? = null,
        public val type: String? = null,
        public val slug: String? = null,
        public val site: String? = null,
        public val scoopId: Int? = null,
    )

    public class Table(
        public val sources: List<JsonObject>,
        public val apiDesactivee: Set<String>,
    ) {

        /** Première règle de la table qui correspond à la station ; l'ordre est
         *  celui de la table. */
        public fun sourceDe(st: StationRef): Source? {
            // The first rule with a matching station decides. If its URL checks fail, null is
            // returned at once and later rules are not tried.
            for (regle in sources) {
                val nom = regle.texte("nom") ?: continue
                val stations: List<JsonElement> = regle["stations"] as? JsonArray ?: emptyList()
                for (cible in stations) {
                    val obj = cible as? JsonObject ?: continue
                    if (!correspond(obj, st)) continue
                    val lecture = regle.texte("lecture").orEmpty()
                    val base = Source(
                        nom,
                        regle.texte("libelle") ?: nom,
                        lecture,
                        lienDe(obj, st),
                        lienLibelle = regle.texte("lien_libelle"),
                    )
                    // Sources that are not read by the device carry no url, so parAppareil is
                    // false for them.
                    if (lecture != "appareil") return base
                    var url = obj.texte("url").orEmpty()
                    if (url.contains("{slug}")) {
                        val slug = st.slug.orEmpty()
                        if (!SLUG.matches(slug)) return null
                        url = url.replace("{slug}", slug)
                    }
                    if (url.contains("{id_motif}")) {
                        val id = runCatching {
                            // A missing motif falls back to "(?!)", which never matches, so the id
                            // is empty, fails SLUG and the station gets no source. An invalid
                            // motif is caught the same way.
                            Regex(obj.texte("motif") ?: "(?!)").find(st.id)?.groupValues?.getOrNull(1)
                        }.getOrNull().orEmpty()
                        if (!SLUG.matches(id)) return null
                        url = url.replace("{id_motif}", id)
                    }
                    if (url.contains("{scoop_id}")) {
                        // Only ids from 1 to 99 999 are accepted. A missing or out-of-range id
                        // drops the station's source.
                        val id = st.scoopId?.takeIf { it in 1..99_999 } ?: return null
                        url = url.replace("{scoop_id}", id.toString())
                    }
                    // The check comes after all substitutions. A rule with no url gives an empty
                    // string and so yields null.
                    if (!url.startsWith("https://")) return null
                    return base.copy(
                        url = url,
                        extraction = regle.texte("extraction"),
                        intervalleS = maxOf(INTERVALLE_MIN, regle.entier("intervalle_s") ?: 0L),
                        intervalleEcouteS = maxOf(0L, regle.entier("intervalle_ecoute_s") ?: 0L),
                        repli = repliDe(obj),
                    )
                }
            }
            return null
        }

        /** Le lien de la règle, ou le site de la station s'il le prolonge et que
         *  la règle l'autorise. */
        private fun lienDe(regle: JsonObject, st: StationRef): String? {
            val lien = regle.texte("lien")
            val site = st.site
            val activerSite = (regle["lien_site"] as? JsonPrimitive)?.content == "true"
            // The station site replaces the link only if it extends it, is at most 512 characters,
            // and contains no blanks, quotes or angle brackets.
            return if (activerSite && lien != null && site != null &&
                site.startsWith(lien) && site.length <= 512 && site.none { it.isWhitespace() || it in "\"'<>" }
            ) site else lien
        }

        private fun repliDe(regle: JsonObject): Source? {
            val repli = regle["repli"] as? JsonObject ?: return null
            val url = repli.texte("url") ?: return null
            if (!url.startsWith("https://")) return null
            // The fallback names another rule of the table, and that rule must itself be read by
            // the device.
            val api = sources.firstOrNull { it.texte("nom") == repli.texte("source") } ?: return null
            if (api.texte("lecture") != "appareil") return null
            val nom = api.texte("nom")!!
            return Source(
                nom, api.texte("libelle") ?: nom, "appareil", repli.texte("lien") ?: url,
                url = url, extraction = api.texte("extraction"),
                intervalleS = maxOf(INTERVALLE_MIN, api.entier("intervalle_s") ?: 0L),
                lienLibelle = api.texte("lien_libelle"),
            )
        }

        /** Vrai si la station est listée et que sa source est lue par l'appareil. */
        public fun apiDesactivee(st: StationRef): Boolean =
            st.id in apiDesactivee && sourceDe(st)?.parAppareil == true

        /** La règle correspond ; les champs absents ne filtrent pas. */
        private fun correspond(r: JsonObject, st: StationRef): Boolean {
            val ids = r["ids"] as? JsonArray
            if (ids != null && ids.none { (it as? JsonPrimitive)?.content == st.id }) return false
            val motif = r.texte("motif")
            // An invalid motif counts as no match, so the rule is skipped.
            if (motif != null && !runCatching { Regex(motif).containsMatchIn(st.id) }.getOrDefault(false)) return false
            // Each of these keys filters only when present in the rule, and it must equal the
            // station's value. A null station value can't match a present string.
            return listOf("source" to st.source, "groupe" to st.groupe, "type" to st.type)
                .all { (cle, valeur) -> r[cle] == null || r.texte(cle) == valeur }
        }

        public companion object {
            public val VIDE: Table = Table(emptyList(), emptySet())

            public fun lire(texte: String): Table {
                // Unreadable JSON or a missing "sources" array gives the empty table. Non-string
                // entries of "api_desactivee" are dropped.
                val racine = analyser(texte).objet() ?: return VIDE
                val sources = (racine["sources"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: return VIDE
                val desactivees = (racine["api_desactivee"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                    .orEmpty().toSet()
                return Table(sources, desactivees)
            }
        }
    }

    /** Une ligne brute extraite, AVANT normalisation. */
    public data class Brut(
        /** epoch en sec UTC. */
        public val epoch: Long?,
        public val artiste: String?,
        public val titre: String?,
        public val imageUrl: String?,
        public val url: String?,
        /** secondes ; null = inconnue. */
        public val dureeSec: Double? = null,
    )

    /** Une entree NORMALISEE. */
    public data class Entree(
        public val heure: Long,
        public val artiste: String,
        public val titre: String,
        public val pochette: String? = null,
        public val lien: String? = null,
        public val duree: Int? = null,
    ) {
        public val heureIso: String get() = iso(heure)
        public val cle: String get() = HistoriqueOfficiel.cle(artiste, titre)
    }

    // ── Dates ────────────────────────────────────────────────────────────

    public fun iso(epoch: Long): String = ISO.format(Instant.ofEpochSecond(epoch))

    /** Epoch d'une date ISO-8601 avec décalage, ou null si absente ou illisible. */
    public fun epoch(texte: String?): Long? {
        if (texte.isNullOrEmpty()) return null
        // The date must carry an offset. A date without one fails to parse and gives null.
        return runCatching { OffsetDateTime.parse(texte).toEpochSecond() }.getOrNull()
    }

    // ── Normalisation ────────────────────────────────────────────────────

    /** Clé de comparaison : sans accents, en minuscules, seuls lettres et chiffres. */
    public fun cle(artiste: String, titre: String): String {
        // NFD splits accented letters, and removing \p{Mn} drops the accents. "|" and any
        // non-ASCII letter then become a space. Example: "Édith Piaf", "La Vie en rose" gives
        // "edith piaf la vie en rose".
        val brut = Normalizer.normalize("$artiste|$titre", Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").lowercase()
        return Regex("[^a-z0-9]+").replace(brut, " ").trim()
    }

    // ── Textes venus du réseau : décodage, invisibles, borne ─────────────

    /** Décode les entités, retire les caractères de contrôle, de format, privés et
     *  les surrogates (sauf ZWJ, tabulation et fins de ligne), réduit les blancs
     *  et borne à [TEXTE_MAX] caractères. */
    public fun texte(v: String?): String {
        if (v == null) return ""
        // Entities are decoded before filtering, so encoded control characters are removed too.
        val s = Normalizer.normalize(Html.decoder(v), Normalizer.Form.NFC)
        val propre = StringBuilder()
        var i = 0
        while (i < s.length) {
            val point = s.codePointAt(i)
            val type = Character.getType(point)
            // ZWJ is a format character and tab, LF and CR are control characters. They are kept
            // here, but the blank collapse below turns the last three into single spaces.
            if (point == 0x200D || point == 9 || point == 10 || point == 13 ||
                (type != Character.CONTROL.toInt() && type != Character.FORMAT.toInt() &&
                    type != Character.PRIVATE_USE.toInt() && type != Character.SURROGATE.toInt())
            ) {
                propre.appendCodePoint(point)
            }
            i += Character.charCount(point)
        }
        // The length cap is applied after blanks are collapsed.
        return propre.toString().trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .take(TEXTE_MAX)
    }

    /** Une URL de la donnée n'est gardée qu'en https, sans blanc et bornée. */
    private fun https(v: String?): String? =
        v?.takeIf { it.startsWith("https://") && it.length <= 512 && it.none(Char::isWhitespace) }

    /** Normalise des bruts et applique la fenêtre temporelle. Pas de reseau.
     *  `maintenant` est injecté. */
    public fun normaliser(
        brut: List<Brut>,
        station: String,
        maintenant: Long,
        nom: String = "",
    ): List<Entree> {
        val propres = ArrayList<Entree>()
        for (b in brut) {
            val quand = b.epoch ?: continue
            // Only entries from 48 h before to 120 s after maintenant are kept. Entries with no
            // time are dropped.
            if (quand > maintenant + FUTUR_MAX) continue   // futur absurde : écarté
            if (quand < maintenant - PASSE_MAX) continue   // trop vieux : écarté
            val (artiste, titre) = NettoyageCommun.nettoyer(texte(b.artiste), texte(b.titre), station, nom)
                ?: continue
            if (titre.isEmpty()) continue
            propres += Entree(
                heure = quand,
                artiste = artiste,
                titre = titre,
                pochette = https(b.imageUrl),
                lien = https(b.url),
                duree = b.dureeSec?.takeIf { it > 0 && it <= 3_600 }?.roundToInt(),
            )
        }
        // The descending sort must come before the merge so the most recent reading of a duplicate
        // is the one kept.
        propres.sortByDescending { it.heure }

        // Fusion : un MEME titre relevé deux fois à moins de ECART_FUSION n'est
        // gardé qu'une fois (le plus recent gagne).
        val notres = ArrayList<Entree>()
        for (e in propres) {
            // Each entry is compared with every entry already kept, not just the previous one.
            // With the same key at 200, 100 and 0 s, 200 is kept, 100 is dropped (within 120 of
            // 200), and 0 is kept again (200 away).
            if (notres.none { it.cle == e.cle && abs(it.heure - e.heure) <= ECART_FUSION }) notres += e
        }
        // Au plus LIMITE entrées, les plus récentes.
        if (notres.size > LIMITE) notres.subList(LIMITE, notres.size).clear()
        return notres
    }

    /** Extrait puis normalise les titres d'une réponse, ou null si l'extraction échoue. */
    public fun extraire(
        extraction: String?,
        corps: String,
        station: String,
        maintenant: Long,
        nom: String = "",
    ): List<Entree>? {
        // Any exception during extraction gives null, which tells a failure apart from an empty
        // list.
        val bruts = runCatching { ExtractionsOfficielles.extraire(extraction, corps, maintenant) }.getOrNull()
            ?: return null
        return normaliser(bruts, station, maintenant, nom)
    }

    /** Remplace {jour_paris}, {heure_paris} et {minute_paris} par l'heure de Paris. */
    public fun adresse(url: String, maintenant: Long): String {
        // Quick exit when there is no Paris placeholder, so no offset is computed.
        if (!url.contains("_paris}")) return url
        // The Paris offset is added to the epoch before the fields are read in UTC, so the fields
        // come out as Paris wall-clock time. The day is "dd-MM-yyyy"; the hour and minute are not
        // padded, so 9 h 5 gives "9" and "5".
        val t = Instant.ofEpochSecond(maintenant + HeureParis.decalage(maintenant)).atOffset(ZoneOffset.UTC)
        val jour = "%02d-%02d-%04d".format(t.dayOfMonth, t.monthValue, t.year)
        return url.replace("{jour_paris}", jour)
            .replace("{heure_paris}", t.hour.toString())
            .replace("{minute_paris}", t.minute.toString())
    }

    // ── Planification ────────────────────────────────────────────────────

    /** Faut-il relire ? Toujours si jamais lu ; sinon après l'intervalle (au moins
     *  [INTERVALLE_MIN], et juste [INTERVALLE_MIN] si `forcer`). */
    public fun aRelire(luLe: Long?, maintenant: Long, intervalleS: Long, forcer: Boolean = false): Boolean =
        luLe == null || maintenant - luLe >= if (forcer) INTERVALLE_MIN else maxOf(INTERVALLE_MIN, intervalleS)

    /** Secondes à attendre avant la prochaine lecture (jamais moins d'1 min). */
    public fun attenteAvantLecture(luLe: Long?, maintenant: Long, intervalleS: Long): Long =
        if (luLe == null) INTERVALLE_MIN
        else maxOf(INTERVALLE_MIN, luLe + maxOf(INTERVALLE_MIN, intervalleS) - maintenant)

    /** Le titre le plus récent, et s'il passe encore selon l'horloge : de 2 min
     *  avant son début à 2 min après sa fin (15 min après son début sans durée). */
    public fun titreCourant(entrees: List<Entree>, maintenant: Long): Pair<Entree?, Boolean> {
        val e = entrees.maxByOrNull { it.heure } ?: return null to false
        // Example: start 1000 and duration 200 make the title current from 880 up to 1320, with
        // 1320 excluded.
        val fin = if (e.duree != null) e.heure + e.duree + 120 else e.heure + 900
        return e to (e.heure - 120 <= maintenant && maintenant < fin)
    }

    /** Secondes avant la prochaine lecture, entre [INTERVALLE_MIN] et [maximum] :
     *  jusqu'à la fin estimée du dernier titre, sinon une relance. */
    public fun prochaineLecture(entrees: List<Entree>, maintenant: Long, maximum: Long): Long {
        val plafond = maxOf(INTERVALLE_MIN, maximum)
        val e = entrees.maxByOrNull { it.heure }
        val attente = if (e != null) {
            // Example: start 1000 with no duration gives end 1000 + 240 + 40 = 1280. At 1200 the
            // wait is 80. At 1500 it is RELANCE (90). At 1900, more than PAROLE past the end, it
            // is RELANCE_PAROLE (300).
            val fin = e.heure + (e.duree?.toLong() ?: SANS_DUREE) + APRES_FIN
            when {
                fin > maintenant -> fin - maintenant
                maintenant - fin > PAROLE -> RELANCE_PAROLE
                else -> RELANCE
            }
        } else {
            RELANCE
        }
        // The ceiling is never below 60 even when maximum is smaller, so coerceIn cannot get an
        // inverted range.
        return attente.coerceIn(INTERVALLE_MIN, plafond)
    }

    // ── Fusion & envoi ───────────────────────────────────────────────────

    public data class Ligne(
        public val artiste: String,
        public val titre: String,
        public val debut: Long?,
        public val fin: Long? = null,
        public val pochette: String? = null,
        public val origine: String,
        public val sourceOfficielle: String? = null,
        public val libelleOfficiel: String? = null,
        public val lien: String? = null,
        /** Autres origines ayant relevé le même titre. */
        public val aussi: List<String> = emptyList(),
    )

    /** Fusionne les entrées officielles et nos lignes : une ligne à nous qui
     *  retrouve un titre officiel (même clé, début à moins de [ECART_FUSION]) ne
     *  fait que compléter sa pochette et ses origines. */
    public fun fusionner(
        officiel: List<Entree>,
        notre: List<Ligne>,
        source: Pair<String, String>? = null,
        limite: Int = LIMITE,
    ): List<Ligne> {
        /**
         * Official lines are listed first and our lines are matched only against them. Two of our
         * own lines are never merged with each other.
         */
        val lignes = officiel.filter { it.titre.isNotEmpty() }.map { e ->
            Ligne(
                e.artiste, e.titre, e.heure, e.duree?.let { e.heure + it }, e.pochette, "station",
                source?.first, source?.second, e.lien,
            )
        }.toMutableList()
        val autres = ArrayList<Ligne>()
        for (l in notre) {
            if (l.titre.isEmpty()) continue
            val c = cle(l.artiste, l.titre)
            // If our line has no start, the first official line with the same key matches whatever
            // its time.
            val i = lignes.indexOfFirst { o ->
                cle(o.artiste, o.titre) == c && (l.debut == null || abs((o.debut ?: 0L) - l.debut) <= ECART_FUSION)
            }
            if (i < 0) {
                autres += l
                continue
            }
            val o = lignes[i]
            // Our "station" origin is renamed "site" so it can't be confused with the official
            // lines, which carry "station".
            val origine = if (l.origine == "station") "site" else l.origine
            val aussi = if (origine.isNotEmpty() && origine !in o.aussi) o.aussi + origine else o.aussi
            // Only the artwork and origins change. The official title, start and artwork win, and
            // our artwork fills a gap only.
            lignes[i] = o.copy(pochette = o.pochette ?: l.pochette, aussi = aussi)
        }
        /**
         * Lines with no start sort as 0, so they come last and are the first cut by the limit.
         */
        return (lignes + autres).sortedByDescending { it.debut ?: 0L }.take(limite)
    }

    /** Signature d'une entrée pour une station (anti-doublon). */
    public fun cleEnvoi(station: String, e: Entree): String = "$station|${e.heureIso}|${e.cle}"

    /** Entrées pas encore envoyées ni déjà reçues, les plus anciennes d'abord,
     *  au plus [LOT_MAX]. */
    public fun aEnvoyer(station: String, entrees: List<Entree>, deja: Set<String>, recuJusqua: Long?): List<Entree> =
        entrees.filter { cleEnvoi(station, it) !in deja && (recuJusqua == null || it.heure > recuJusqua) }
            .sortedBy { it.heure }
            .take(LOT_MAX)

    // ── Réponse / message ────────────────────────────────────────────────

    public fun message(station: String, source: String, lot: List<Entree>): JsonObject = JsonObject(
        mapOf(
            "v" to JsonPrimitive(1),
            "station" to JsonPrimitive(station),
            "methode" to JsonPrimitive("officiel"),
            "source" to JsonPrimitive(source),
            "titres" to JsonArray(lot.map { e ->
                JsonObject(buildMap<String, JsonElement> {
                    // Artist is left out when empty. Duration and link are never sent.
                    if (e.artiste.isNotEmpty()) put("artiste", JsonPrimitive(e.artiste))
                    put("titre", JsonPrimitive(e.titre))
                    e.pochette?.let { put("pochette", JsonPrimitive(it)) }
                    put("debut", JsonPrimitive(e.heureIso))
                })
            }),
        )
    )

    /** L'horodatage "recu_jusqua" d'une réponse, ou null. */
    public fun recuJusqua(reponse: String): Long? =
        epoch(analyser(reponse).objet().texte("recu_jusqua"))
}
