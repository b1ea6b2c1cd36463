package fr.talraria.aceradios.coeur.emissions

import java.net.URI
import java.net.URLDecoder

/**
 * Lecture des plages publicitaires qu'une adresse d'épisode porte dans sa requête, et leur
 * conversion en plages de lecture.
 */
object InsertionEditeur {
    /** Une plage plus courte est écartée. */
    const val DUREE_MIN_MS = 3 * 1000L

    /**
     * La valeur décodée du paramètre cherché dans la requête de l'[adresse], ou `null` s'il
     * manque ou est vide.
     */
    fun apDe(adresse: String?): String? {
        if (adresse == null) return null
        // rawQuery laisse la requête encodée : chaque valeur est décodée à part.
        val requete = runCatching { URI(adresse).rawQuery }.getOrNull()
            ?: adresse.substringAfter('?', "").substringBefore('#')
        if (requete.isEmpty()) return null
        for (part in requete.split(*charArrayOf())) {
            if (part.substringBefore('=') != "") continue
            runCatching { URLDecoder.decode(part.substringAfter('=', ""), "UTF-8") }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /** `40256102-53158398,111220707-114226028` → les deux plages. On lit large : une plage
     * mal formée est écartée sans faire perdre les autres. */
    fun plagesOctets(ap: String?): List<PlageOctets> = (ap ?: "").split(',').mapNotNull { z ->
        val a = z.substringBefore('-', "").trim().toLongOrNull() ?: return@mapNotNull null
        val b = z.substringAfter('-', "").trim().toLongOrNull() ?: return@mapNotNull null
        if (a < 0L || b <= a) null else PlageOctets(a, b)
    }

    /**
     * Les plages en millisecondes, converties par la **durée** si elle est connue, sinon par le
     * **débit**. Les plages hors du fichier ou plus courtes que [DUREE_MIN_MS] sont écartées.
     */
    fun enPlages(
        octets: List<PlageOctets>, tailleOctets: Long, dureeMs: Long?, debitBps: Long?,
    ): List<PlagePub> {
        if (tailleOctets <= 0L) return emptyList()
        val aMs: (Long) -> Long = when {
            dureeMs != null && dureeMs > 0L -> { o -> Math.round(o.toDouble() * dureeMs / tailleOctets) }
            debitBps != null && debitBps > 0L -> { o -> Math.round(o * 8000.0 / debitBps) }
            else -> return emptyList()
        }
        return octets
            .filter { it.debut < tailleOctets }
            .mapNotNull { p ->
                val d = aMs(p.debut)
                val f = aMs(minOf(p.fin, tailleOctets))
                if (f - d < DUREE_MIN_MS) null
                else PlagePub(d, f, SourcePub.INSERTION_EDITEUR)
            }
    }
}
