package fr.talraria.aceradios.coeur.extraits

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Index exportable des extraits. L'[Extrait] porte la clé de rattachement
 * ([Extrait.id] unique, [Extrait.stationId] et son instant de début), ce qui
 * permet de regrouper les extraits d'une station ([pourStation]) et de
 * retrouver un morceau précis ([pourCode]).
 *
 * Sérialisation JSON versionnée (`v` = version du format).
 */
object IndexExtraits {

    const val VERSION = 1

    /** Nombre maximal de suggestions conservées par extrait. */
    const val MAX_SUGGESTIONS = 6

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    @Serializable
    private data class Fichier(val v: Int = VERSION, val extraits: List<Extrait> = emptyList())

    /** Parse l'index. Entrée absente, vide ou invalide → liste vide. Les entrées
     *  malformées (clé non conforme, station vide), les doublons d'[Extrait.id]
     *  et les tailles négatives sont écartés ; le résultat est trié par
     *  [Extrait.debut]. */
    fun lire(texte: String?): List<Extrait> {
        if (texte.isNullOrBlank()) return emptyList()
        /**
         * Any decoding failure yields an empty index instead of an exception, and unknown keys are
         * ignored.
         */
        val fichier = runCatching { json.decodeFromString(Fichier.serializer(), texte) }.getOrNull()
            ?: return emptyList()
        /**
         * distinctBy keeps the first occurrence in file order, before sorting by start.
         */
        return fichier.extraits
            .filter { ID.matches(it.id) && it.stationId.isNotBlank() && it.taille >= 0 }
            .distinctBy { it.id }
            .sortedBy { it.debut }
    }

    /** Sérialise l'index (trié par début, format `{"v": …, "extraits": […]}`). */
    fun ecrire(extraits: List<Extrait>): String =
        json.encodeToString(Fichier.serializer(), Fichier(extraits = extraits.sortedBy { it.debut }))

    /** Forme d'une clé saine : minuscules, chiffres et tirets, 64 caractères au plus. */
    val ID = Regex("^[a-z0-9-]{1,64}\$")

    /** Clé de rattachement d'un extrait : `e<début en ms>-<empreinte>`, où
     *  l'empreinte est le hash de la station sur 32 bits non signés, en base 36. */
    fun nouvelId(debutMs: Long, stationId: String): String {
        // Masking to 32 unsigned bits keeps the footprint free of a minus sign, so the key stays
        // within ID. For example, hashCode -1 becomes 4294967295, which is "1z141z3" in base 36.
        val empreinte = (stationId.hashCode().toLong() and 0xffffffffL).toString(36)
        return "e$debutMs-$empreinte"
    }

    /** Ajoute (ou remplace par [Extrait.id]) puis garde l'ordre par début. */
    fun ajouter(extraits: List<Extrait>, e: Extrait): List<Extrait> =
        (extraits.filter { it.id != e.id } + e).sortedBy { it.debut }

    /** Retire de l'index les extraits dont l'id figure dans [ids]. */
    fun retirer(extraits: List<Extrait>, ids: Collection<String>): List<Extrait> {
        // Duplicate ids are harmless, and the set gives direct membership tests.
        val exclus = ids.toSet()
        return extraits.filter { it.id !in exclus }
    }

    /** Extraits à purger pour retomber SOUS les plafonds (octets ET nombre) —
     *  plus anciens d'abord (hors [garder], jamais purgé). */
    fun aPurger(extraits: List<Extrait>, quota: QuotaExtraits, garder: String? = null): List<Extrait> {
        var octets = extraits.sumOf { it.taille }
        var nombre = extraits.size
        val aPurger = mutableListOf<Extrait>()
        for (e in extraits.sortedBy { it.debut }) {
            // The caps are tested before the skip, so purging stops as soon as both octets and
            // count fit. For example, sizes 40, 30 and 50 under a 100-byte cap purge only the
            // oldest, leaving 80.
            if (octets <= quota.octets && nombre <= quota.nombre) break
            // The kept entry still counts toward both totals, so the result can stay above the
            // caps.
            if (e.id == garder) continue
            aPurger += e
            octets -= e.taille
            nombre--
        }
        return aPurger
    }

    /** Dernier extrait de l'index correspondant à la famille et au code donnés. */
    fun pourCode(extraits: List<Extrait>, famille: String, code: String): Extrait? =
        extraits.lastOrNull { it.famille == famille && it.code == code }

    /** Tous les extraits d'une même station, du plus récent au plus ancien. */
    fun pourStation(extraits: List<Extrait>, stationId: String): List<Extrait> =
        extraits.filter { it.stationId == stationId }.sortedByDescending { it.debut }

    /** Taille cumulée des fichiers référencés. */
    fun taille(extraits: List<Extrait>): Long = extraits.sumOf { it.taille }

    /** Remplace les suggestions de l'extrait [id] par [s], dédoublonnées sans
     *  tenir compte de la casse et bornées à [MAX_SUGGESTIONS]. Une liste vide
     *  vide le champ. */
    fun noterSuggestions(
        extraits: List<Extrait>,
        id: String,
        s: List<SuggestionExtrait>
    ): List<Extrait> = extraits.map { e ->
        if (e.id != id) e else e.copy(
            suggestions = s.distinctBy { it.libelle.lowercase() }.take(MAX_SUGGESTIONS)
        )
    }
}
