/*
 * Pure merge and decision rules for podcast sync records of three kinds: followed show, episode
 * and podcast queue. fusionnerElement is the entry point. A deletion on either side is settled by
 * plusRecent. Otherwise the payloads are decoded, merged by the rules for their kind, and given a
 * clock recomputed from the merged content by majDonnees. Every merge orders rival values with
 * compareLists on tuples whose first element is an update time, with the first argument winning
 * full ties. The rest matches local and remote episodes, realigns positions across differing
 * durations and decides how a received position is handled.
 */
package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.Synchro
import fr.talraria.aceradios.coeur.emissions.RemplacementCatalogue
import fr.talraria.aceradios.coeur.entier as entierJson
import fr.talraria.aceradios.coeur.texte
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Règles pures de la synchronisation des podcasts : fusion des registres,
 * rapprochement des épisodes et recalage des positions.
 */
object ReglesPodcasts {
    const val TYPE_EMISSION = "emission_suivie"
    const val TYPE_EPISODE = "episode"
    const val TYPE_FILE = "file_podcasts"
    /**
     * The three record kinds that fusionnerElement and majDonnees handle.
     */
    val TYPES = setOf(TYPE_EMISSION, TYPE_EPISODE, TYPE_FILE)

    const val ENVOI_POSITION_MS = 60_000L
    const val POSITION_MIN_MS = 5_000L
    const val FILE_PRESENTES_MAX = 100
    const val FILE_TOMBES_MAX = 200

    /**
     * Margin, tolerances and back-off threshold used by recaler and decisionReception.
     */
    const val RECALAGE_MARGE_MS = 15_000L
    const val RECUL_DEMANDE_MS = 30_000L
    const val TOLERANCE_DUREE_MS = 2_000L
    const val TOLERANCE_RELATIVE = 0.005

    fun cleFlux(adresse: String): String = RemplacementCatalogue.cle(adresse)

    /**
     * Sound key: the stream key prefixed with "u:".
     */
    fun cleSon(adresse: String): String = "u:${cleFlux(adresse)}"

    /**
     * Hashes the show and episode joined by a newline with SHA-256, writes it as lowercase hex and
     * keeps the first 32 hex characters, which is 128 bits.
     */
    fun cleElementEpisode(emission: String, episode: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$emission\n$episode".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)

    private val PRIVE = Regex(
        "[?&](token|access_token|key|apikey|api_key|auth|secret|pass|password|sig|signature|uid)=",
        RegexOption.IGNORE_CASE,
    )
    /**
     * At least 24 alphanumerics; the two lookaheads require at least one letter and at least one
     * digit.
     */
    private val JETON_CHEMIN = Regex("^(?=[A-Za-z0-9]*[A-Za-z])(?=[A-Za-z0-9]*[0-9])[A-Za-z0-9]{24,}$")
    private val UUID = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", RegexOption.IGNORE_CASE)
    private val EXTENSION = Regex("\\.[A-Za-z0-9]{1,5}$")
    /**
     * Scheme plus authority prefix, removed so that only the path is left to inspect.
     */
    private val AUTORITE = Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*")
    /**
     * Combining marks left over once NFKD has split accented letters.
     */
    private val ACCENTS = Regex("\\p{M}+")
    private val NON_ALNUM = Regex("[^a-z0-9]+")

    /** La requête porte un paramètre-jeton connu. */
    fun adresseApparemmentPrivee(adresse: String?): Boolean = PRIVE.containsMatchIn(adresse ?: "")

    /** ASCII imprimable, 1..maxi caractères, aucun espace. */
    fun asciiSansEspace(v: String?, maxi: Int): Boolean =
        v != null && v.length in 1..maxi && v.all { it.code in 33..126 }

    // Comparaison lexicographique de deux clés de même longueur.
    @Suppress("UNCHECKED_CAST")
    private fun compareLists(g: List<Comparable<*>>, d: List<Comparable<*>>): Int {
        // Walks the indices of g only, so d must be at least as long. Elements at the same index
        // must share a type, because the cast to Comparable<Any> would fail at compareTo on a Long
        // against a String.
        for (i in g.indices) {
            val c = (g[i] as Comparable<Any>).compareTo(d[i])
            if (c != 0) return c
        }
        return 0
    }

    // ─── file ───

    /**
     * Plafonne la file : ne garde que les [FILE_PRESENTES_MAX] entrées présentes
     * et les [FILE_TOMBES_MAX] tombes les plus récentes.
     */
    fun normaliserFile(entrees: Map<String, EntreeRelayee>, ordre: List<String>, ordreMaj: Long): FileRegistre {
        // Sorted ascending by maj, then by key, so takeLast keeps the most recent and ties resolve
        // deterministically. With 150 present entries, the 50 oldest are dropped.
        val valides = entrees.keys.filter { entrees.getValue(it).present }
            .sortedWith(compareBy({ entrees.getValue(it).maj }, { it }))
            .takeLast(FILE_PRESENTES_MAX)
        val tombes = entrees.keys.filter { !entrees.getValue(it).present }
            .sortedWith(compareBy({ entrees.getValue(it).maj }, { it }))
            .takeLast(FILE_TOMBES_MAX)
        // The order keeps only surviving keys, with the first occurrence of any duplicate. Entries
        // are emitted sorted by key, so the result does not depend on input order.
        val conservees = (valides + tombes).toSet()
        return FileRegistre(
            entrees = conservees.sorted().map(entrees::getValue),
            ordre = ordre.filter { it in conservees }.distinct(),
            ordreMaj = ordreMaj,
        )
    }

    fun fusionnerFile(a: FileRegistre, b: FileRegistre): FileRegistre {
        // A later maj wins. At equal maj a present entry beats a tombstone, then the greater title
        // wins. The comparison is strict, so exact ties keep the entry already seen, and a's
        // entries come first.
        fun regEntree(e: EntreeRelayee) = listOf(e.maj, if (e.present) 1L else 0L, e.titre ?: "")
        val par = LinkedHashMap<String, EntreeRelayee>()
        for (e in a.entrees + b.entrees) {
            val actuel = par[e.cle]
            if (actuel == null || compareLists(regEntree(e), regEntree(actuel)) > 0) {
                par[e.cle] = e
            }
        }
        // The whole order comes from one side: the later ordreMaj wins, then the greater joined
        // key string, then a.
        val gagnant =
            if (compareLists(listOf(a.ordreMaj, a.ordre.joinToString(",")), listOf(b.ordreMaj, b.ordre.joinToString(","))) >= 0) a else b
        return normaliserFile(par, gagnant.ordre, gagnant.ordreMaj)
    }

    /** Entrées présentes : d'abord celles de l'ordre, dans cet ordre, puis les autres par date de mise à jour. */
    fun fileOrdonnee(d: FileRegistre): List<EntreeRelayee> {
        // Only present entries are ranked, so keys in the order that are now tombstones drop out.
        val presentes = d.entrees.filter { it.present }.associateBy { it.cle }
        val rang = d.ordre.withIndex().associate { it.value to it.index }
        // Keys found in the order come first by rank; the rest follow by ascending maj, then by
        // key. With order [x] and present x, y (maj 5) and z (maj 3), the result is x, z, y.
        return presentes.keys.sortedWith(
            compareBy(
                { if (rang.containsKey(it)) 0 else 1 },
                { rang[it] ?: 0 },
                { if (rang.containsKey(it)) 0L else presentes.getValue(it).maj },
                { it },
            ),
        ).map(presentes::getValue)
    }

    /**
     * Queue clock: the later of the order clock and every entry clock, or 0 when there is nothing.
     */
    fun majFile(d: FileRegistre): Long = maxOf(d.ordreMaj, d.entrees.maxOfOrNull { it.maj } ?: 0L)

    // ─── épisode ───

    /**
     * (posMs, dureeMs, posMaj, appareil) est UNE position observée complète : on
     * prend le bloc le plus récent d'un bloc entier — mélanger la position de l'un
     * et l'appareil de l'autre annoncerait une reprise qui n'a jamais existé.
     */
    fun fusionnerEpisode(a: EpisodeRegistre, b: EpisodeRegistre): EpisodeRegistre {
        // A later ecouteMaj wins, and at equal time "listened" beats "not listened".
        fun regEcoute(d: EpisodeRegistre) = listOf(d.ecouteMaj, if (d.ecoute) 1L else 0L)
        // A null position or duration counts as -1, so at equal posMaj a known value beats an
        // unknown one.
        fun regPosition(d: EpisodeRegistre) =
            listOf(d.posMaj, d.posMs ?: -1L, d.dureeMs ?: -1L, d.appareil ?: "")
        val ecoute = if (compareLists(regEcoute(a), regEcoute(b)) >= 0) a else b
        val position = if (compareLists(regPosition(a), regPosition(b)) >= 0) a else b
        return EpisodeRegistre(
            emission = a.emission,
            episode = a.episode,
            ecoute = ecoute.ecoute,
            ecouteMaj = ecoute.ecouteMaj,
            posMs = position.posMs,
            dureeMs = position.dureeMs,
            posMaj = position.posMaj,
            appareil = position.appareil?.takeIf { it.isNotEmpty() },
            titre = maxOf(a.titre ?: "", b.titre ?: "").takeIf { it.isNotEmpty() },
            guid = maxOf(a.guid ?: "", b.guid ?: "").takeIf { it.isNotEmpty() },
            date = if (a.date == null && b.date == null) null else maxOf(a.date ?: 0L, b.date ?: 0L),
        )
    }

    /**
     * A listened episode is always ECOUTE. EN_COURS needs a position of at least 5 s recorded
     * after the last listened-flag change, so a 4 000 ms position reads as NON_ECOUTE.
     */
    fun etatEffectif(d: EpisodeRegistre): Etat = when {
        d.ecoute -> Etat.ECOUTE
        d.posMs != null && d.posMs >= POSITION_MIN_MS && d.posMaj > d.ecouteMaj -> Etat.EN_COURS
        else -> Etat.NON_ECOUTE
    }

    /**
     * The code string is the external spelling of each state.
     */
    enum class Etat(val code: String) { ECOUTE("ecoute"), EN_COURS("en_cours"), NON_ECOUTE("non_ecoute") }

    // ─── émission suivie ───

    private fun JsonObject.entier(c: String): Long = entierJson(c) ?: 0L

    /**
     * reglages_maj decides first, and the remaining settings only break ties. Missing numbers read
     * as 0 and missing strings as "".
     */
    @Suppress("UNCHECKED_CAST")
    private fun regReglages(d: JsonObject): List<Comparable<Any>> = listOf(
        d.entier("reglages_maj") as Comparable<Any>,
        (d.texte("mode") ?: "") as Comparable<Any>,
        d.entier("depuis") as Comparable<Any>,
        d.entier("priorite") as Comparable<Any>,
        d.entier("saut_debut_s") as Comparable<Any>,
        d.entier("vitesse_pct") as Comparable<Any>,
        (d.texte("titre") ?: "") as Comparable<Any>,
        (d.texte("flux") ?: "") as Comparable<Any>,
        (d.texte("id") ?: "") as Comparable<Any>,
    )

    // passe_jusqua/curseur_maj sont comparés à part des réglages : le curseur
    // a son propre gagnant.
    @Suppress("UNCHECKED_CAST")
    private fun regCurseur(d: JsonObject): List<Comparable<Any>> =
        listOf(d.entier("curseur_maj") as Comparable<Any>, d.entier("passe_jusqua") as Comparable<Any>)

    /**
     * Settings and cursor each pick their own winning side, so the result may combine settings
     * from a with the cursor from b.
     */
    fun fusionnerSuivie(a: JsonObject, b: JsonObject): JsonObject {
        // Les réglages gagnent tous d'un bloc, depuis le même côté.
        val reglages = if (compareLists(regReglages(a), regReglages(b)) >= 0) a else b
        val curseur = if (compareLists(regCurseur(a), regCurseur(b)) >= 0) a else b
        return buildJsonObject {
            // Only the fields listed in CHAMPS_REGLAGES are copied, and JSON nulls are left out.
            SuivieRegistre.CHAMPS_REGLAGES.forEach { champ ->
                reglages[champ]?.takeUnless { it is JsonNull }?.let { put(champ, it) }
            }
            // A missing cursor field is written as 0.
            put("passe_jusqua", curseur["passe_jusqua"] ?: JsonPrimitive(0))
            put("curseur_maj", curseur["curseur_maj"] ?: JsonPrimitive(0))
        }
    }

    // ─── registre LWW générique ───

    /** L'horloge acteur, toujours calculée depuis les données. */
    fun majDonnees(type: String, d: JsonObject): Long = when (type) {
        // The else branch covers followed shows and any other type string.
        TYPE_FILE -> majFile(FileRegistre.depuis(d))
        TYPE_EPISODE -> maxOf(d.entier("ecoute_maj"), d.entier("pos_maj"))
        else -> maxOf(d.entier("reglages_maj"), d.entier("curseur_maj"))
    }

    private fun canon(x: ElementPodcast) = Synchro.canon(x.donnees)

    // Ordre strict total : date de mise à jour, puis suppression, puis forme canonique.
    private fun plusRecentCle(x: ElementPodcast) =
        Triple(x.maj, if (x.supprime) 1 else 0, canon(x))

    /**
     * Compares maj first, then deletion (a deletion wins a tie), then the canonical form from
     * Synchro.canon. On a full tie a is returned.
     */
    fun plusRecent(a: ElementPodcast, b: ElementPodcast): ElementPodcast =
        if (compareValuesBy(plusRecentCle(a), plusRecentCle(b), { it.first }, { it.second }, { it.third }) >= 0) a else b

    fun fusionnerElement(type: String, a: ElementPodcast?, b: ElementPodcast): ElementPodcast {
        // Without a local element the incoming one is taken unchanged.
        if (a == null) return b
        // Dès qu'une suppression est en jeu, le plus récent l'emporte.
        if (a.supprime || b.supprime) return plusRecent(a, b)
        val donnees = when (type) {
            TYPE_FILE -> fusionnerFile(FileRegistre.depuis(a.donnees), FileRegistre.depuis(b.donnees)).json()
            TYPE_EPISODE -> {
                val ra = EpisodeRegistre.depuis(a.donnees)
                val rb = EpisodeRegistre.depuis(b.donnees)
                // If either episode payload fails to decode, the whole element falls back to
                // plusRecent.
                if (ra == null || rb == null) return plusRecent(a, b)
                fusionnerEpisode(ra, rb).json()
            }
            else -> fusionnerSuivie(a.donnees, b.donnees)
        }
        // A merged element is never deleted, and its maj is recomputed from the merged data rather
        // than taken from either input.
        return ElementPodcast(majDonnees(type, donnees), false, donnees)
    }

    // ─── rapprochement ───

    data class Candidat(val u: String, val date: Long?, val titre: String?)

    /**
     * "Épisode 12 : L'été & co" becomes "episode 12 l ete et co": marks are stripped, "&" becomes
     * "et", and each run of non-alphanumerics collapses to one space.
     */
    fun normaliserTitreEpisode(titre: String?): String =
        Normalizer.normalize(titre ?: "", Normalizer.Form.NFKD)
            .lowercase(Locale.ROOT)
            .replace("&", " et ").replace("œ", "oe").replace("æ", "ae")
            .replace(ACCENTS, "").replace(NON_ALNUM, " ").trim()

    /**
     * No key when the normalized title is empty or the date is null, so such candidates never
     * match.
     */
    private fun rapprocherCle(c: Candidat): Pair<Long, String>? {
        val titre = normaliserTitreEpisode(c.titre)
        return if (titre.isEmpty() || c.date == null) null else c.date to titre
    }

    /**
     * Correspondance par (date, titre normalisé) partagés uniquement : un double
     * ne se rapproche sur rien, et sans date on ne rapproche jamais.
     */
    fun rapprocher(locaux: List<Candidat>, distants: List<Candidat>): Map<String, String> {
        val parLocal = locaux.filter { rapprocherCle(it) != null }.groupBy({ rapprocherCle(it)!! }, { it.u })
        val parDistant = distants.filter { rapprocherCle(it) != null }.groupBy({ rapprocherCle(it)!! }, { it.u })
        // Only keys held by exactly one local and exactly one remote candidate pair up. Two locals
        // sharing a key leave both unmatched.
        return parLocal.filter { (cle, us) -> us.size == 1 && parDistant[cle]?.size == 1 }
            .map { (cle, us) -> us[0] to parDistant.getValue(cle)[0] }
            .toMap()
    }

    /**
     * Returns the realigned position and whether it was changed.
     */
    fun recaler(posMs: Long, dureeDistanteMs: Long?, dureeLocaleMs: Long?): Pair<Long, Boolean> {
        // When either duration is unknown, the position moves back 15 s, floored at 0.
        if (dureeDistanteMs == null || dureeLocaleMs == null) return max(0L, posMs - RECALAGE_MARGE_MS) to true
        val ecart = dureeLocaleMs - dureeDistanteMs
        // Tolerance is the larger of 2 s and 0.5 % of the local duration; a 3 600 000 ms episode
        // gets 18 000 ms.
        if (abs(ecart) <= max(TOLERANCE_DUREE_MS, (dureeLocaleMs * TOLERANCE_RELATIVE).toLong())) return posMs to false
        // Only a shorter local copy subtracts the gap. For position 600 000, remote 3 700 000 and
        // local 3 600 000, the result is 600 000 − 15 000 − 100 000 = 485 000.
        val ajustee = posMs - RECALAGE_MARGE_MS + if (ecart >= 0) 0L else ecart
        // Clamped to the range from 0 to the local duration minus 30 s, and that upper bound is
        // itself floored at 0.
        return min(max(0L, ajustee), max(0L, dureeLocaleMs - RECUL_DEMANDE_MS)) to true
    }

    enum class Action { IGNORER, APPLIQUER, DEMANDER }

    /**
     * Une position observée plus jeune qui recule de plus de [RECUL_DEMANDE_MS]
     * sur un épisode en cours demande confirmation.
     */
    fun decisionReception(
        avant: EpisodeRegistre?,
        recu: EpisodeRegistre,
        dureeLocaleMs: Long? = null,
    ): Pair<Action, EpisodeRegistre> {
        val fusionne = if (avant == null) recu else fusionnerEpisode(avant, recu)
        // Nothing is reported when merging leaves the previous record equal to the result.
        if (avant != null && fusionne == avant) return Action.IGNORER to fusionne
        // The back-off check applies only when the episode was in progress and still is after
        // merging.
        if (avant != null && etatEffectif(avant) == Etat.EN_COURS && etatEffectif(fusionne) == Etat.EN_COURS) {
            // EN_COURS guarantees posMs is non-null here.
            val recaleeActuelle = recaler(fusionne.posMs!!, fusionne.dureeMs, dureeLocaleMs).first
            // Confirmation is asked only if the position block changed and the realigned new
            // position sits more than 30 s behind. A record at 600 000 receiving 500 000, with
            // durations within tolerance, gives 500 000 < 570 000, so DEMANDER.
            if (fusionne.posMaj != avant.posMaj && recaleeActuelle < avant.posMs!! - RECUL_DEMANDE_MS) {
                return Action.DEMANDER to fusionne
            }
        }
        return Action.APPLIQUER to fusionne
    }

    /** Pastille de reprise : l'état EFFECTIF calculé, jamais le champ `ecoute` brut. */
    fun repriseSur(d: EpisodeRegistre, monAppareil: String): String? =
        if (etatEffectif(d) == Etat.EN_COURS && !d.appareil.isNullOrEmpty() && d.appareil != monAppareil) d.appareil else null

    /** Une position est envoyée à l'arrêt, sinon au plus une fois par [ENVOI_POSITION_MS]. */
    fun positionAEnvoyer(dernierEnvoiMs: Long?, maintenantMs: Long, arret: Boolean): Boolean =
        arret || dernierEnvoiMs == null || maintenantMs - dernierEnvoiMs >= ENVOI_POSITION_MS

    /**
     * Heuristique : l'adresse porte un paramètre-jeton connu, ou, sans
     * identifiant de catalogue, un segment de son chemin ressemble à un jeton
     * ou à un UUID.
     */
    fun fluxApparemmentPrive(adresse: String?, idCatalogue: String? = null): Boolean {
        val url = adresse ?: ""
        if (adresseApparemmentPrivee(url)) return true
        // With a catalogue id, only the query-parameter test counts.
        if (!idCatalogue.isNullOrEmpty()) return false
        // Drops the fragment, then scheme and authority, then the query, leaving just the path.
        val chemin = url.substringBefore('#').replace(AUTORITE, "").substringBefore('?')
        return chemin.split('/').any { it.isNotEmpty() && segmentJeton(it) }
    }

    private fun segmentJeton(segment: String): Boolean {
        // A trailing extension of 1 to 5 characters is removed first, so a 24-character token
        // followed by ".mp3" still matches.
        val nu = segment.replace(EXTENSION, "")
        return JETON_CHEMIN.matches(nu) || UUID.matches(nu)
    }
}
