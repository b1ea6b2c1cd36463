package fr.talraria.aceradios.coeur.emissions

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Un moment précis d'un épisode, calcul **pur** : lien de partage, repère et position de
 * lecture, selon les pauses publicitaires retirées du fichier.
 */
object InstantPartage {
    /** Recul appliqué à la position de lecture quand elle n'est pas sûre. */
    const val RECUL_MS = 5000L

    const val SITE = "https://instant.example"

    /**
     * Tolérance, en ms, sur l'écart entre la durée du fichier moins ses pauses et la durée
     * annoncée.
     */
    const val TOLERANCE_MS = 2000L

    private val CLE = Regex("")
    private val ENTIER = Regex("[0-9]{1,6}")

    fun cleDeLien(id: String): Boolean = CLE.matches(id)

    /**
     * Vrai si la durée du fichier, moins les pauses, s'accorde avec la durée annoncée à
     * [TOLERANCE_MS] près ; vrai aussi sans pauses.
     */
    fun coherent(pubs: List<PubInstant>?, fichierMs: Long?, annonceeMs: Long?): Boolean {
        if (pubs == null) return true                            // rien à retirer
        if (fichierMs == null || fichierMs <= 0L) return false   // nulle part où comparer
        if (annonceeMs == null || annonceeMs <= 0L) return false
        val cumul = pubs.sumOf { it.finMs - it.debutMs }
        return abs(fichierMs - cumul - annonceeMs) <= TOLERANCE_MS
    }

    /**
     * Le moment [positionMs] du fichier, rapporté à l'épisode sans ses pauses. Exact seulement si
     * les pauses déjà passées sont toutes exactes et que les durées s'accordent.
     */
    fun versRepere(positionMs: Long, pubs: List<PubInstant>?, fichierMs: Long? = null, annonceeMs: Long? = null): RepereInstant {
        val cible = max(0L, positionMs)
        if (pubs == null) return RepereInstant(cible, false)
        var retiré = 0L
        var exact = true
        for (p in pubs.sortedBy { it.debutMs }) {
            if (p.debutMs >= cible) break
            retiré += min(p.finMs, cible) - p.debutMs
            if (!p.exacte) exact = false
        }
        return RepereInstant(cible - retiré, exact && coherent(pubs, fichierMs, annonceeMs))
    }

    /**
     * Où se placer dans le fichier pour faire entendre le moment [tMs] de l'épisode. Pour un lien
     * exact, les pauses déjà atteintes s'ajoutent ; si elles ne sont pas toutes sûres, ou sans
     * lien exact, on recule de [RECUL_MS].
     */
    fun versPosition(tMs: Long, exactLien: Boolean, pubs: List<PubInstant>?, fichierMs: Long? = null, annonceeMs: Long? = null): PositionInstant {
        var cible = max(0L, tMs)
        if (exactLien && pubs != null) {
            var exact = true
            for (p in pubs.sortedBy { it.debutMs }) {
                if (p.debutMs > cible) break
                cible += p.finMs - p.debutMs
                if (!p.exacte) exact = false
            }
            if (exact && coherent(pubs, fichierMs, annonceeMs)) return PositionInstant(cible, false)
        }
        return PositionInstant(max(0L, cible - RECUL_MS), true)
    }

    /**
     * L'écart connu entre la durée du fichier et la durée annoncée : nul pour un lien exact,
     * `null` s'il n'est pas connu.
     */
    fun margeMs(exactLien: Boolean, fichierMs: Long?, annonceeMs: Long?): Long? = when {
        exactLien -> 0L
        fichierMs != null && fichierMs > 0L && annonceeMs != null && annonceeMs > 0L ->
            max(0L, fichierMs - annonceeMs)
        else -> null
    }

    /** Le lien de partage du moment [tMs] de l'épisode [cle]. */
    fun faireLien(site: String, cle: String, tMs: Long, exact: Boolean, fichierMs: Long? = null, annonceeMs: Long? = null): String {
        val params = buildString {
            append("").append(cle)
            append("").append(max(0L, tMs) / 1000L)
            if (fichierMs != null && fichierMs > 0L) append("").append(fichierMs / 1000L)
            if (annonceeMs != null && annonceeMs > 0L) append("").append(annonceeMs / 1000L)
        }
        return site.trimEnd(*charArrayOf()) + "/instant?" + params + "" + (if (exact) 1 else 0)
    }

    /** Une durée entière positive, en ms ; `null` si le paramètre est absent ou mal formé. */
    private fun duree(v: String?): Long? {
        if (v == null || !ENTIER.matches(v)) return null
        val s = v.toLong()
        return if (s <= 0L) null else s * 1000L
    }

    /**
     * Lit un instant dans les paramètres d'une requête, ou `null` si la clé ou le moment y
     * manquent ou sont mal formés. Seul `"1"` rend le lien exact.
     */
    fun lireLien(requete: Map<String, String>): LienInstant? {
        val clé = requete[""] ?: return null
        if (!CLE.matches(clé)) return null
        val sec = requete[""] ?: return null
        if (!ENTIER.matches(sec)) return null
        return LienInstant(clé, sec.toLong() * 1000L, duree(requete[""]), duree(requete[""]), requete[""] == "1")
    }

    /** Un moment lisible : « 15 min 20 s », « 1 h 23 min 45 s ». */
    fun libelleMoment(ms: Long): String {
        val total = max(0L, ms) / 1000L
        val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
        return when {
            h > 0L -> "%d h %02d min %02d s".format(h, m, s)
            m > 0L -> "%d min %02d s".format(m, s)
            else -> "$s"    // moins d'une minute : les secondes seules
        }
    }

    /** Le texte à partager : titre, moment, puis lien. */
    fun textePartage(titre: String, repere: RepereInstant, lien: String): String =
        "$titre" + (if (repere.exact) "" else "environ ") + libelleMoment(repere.tMs) + "\n" + lien
}
