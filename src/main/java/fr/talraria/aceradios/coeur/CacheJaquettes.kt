/*
 * Remembers for each track the cover URL found, or that none was, together with the second it was
 * resolved, and stores this as JSON. lire checks freshness from the entry's age. ecrire moves the
 * track to the newest end and trims the oldest entries. serialiser and charger write and read the
 * same url and le object for each key.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cache persistant des jaquettes résolues (`jaquettes.json`) : par titre, l'URL trouvée ou son
 * absence, et la date (en s) de la résolution. Une URL trouvée sert [DUREE_TROUVEE_S], une
 * absence [DUREE_ABSENTE_S] ; au-delà de [MAX] titres, les plus anciens sortent.
 */
class CacheJaquettes private constructor(private val entrees: LinkedHashMap<String, Entree>) {

    /** Une résolution : l'URL (null = pas de jaquette) et sa date. */
    data class Entree(val url: String?, val le: Long)

    /** L'entrée encore fraîche du titre, ou null. */
    fun lire(artiste: String, titre: String, maintenant: Long): Entree? =
        entrees[Titre(artiste, titre).cle]?.takeIf {
            /**
             * Fresh means an age from 0 up to, but not including, the duration. A URL written at
             * 1000 is stale from 2,593,000 on, and an entry dated in the future is never fresh.
             */
            maintenant - it.le in 0 until if (it.url != null) DUREE_TROUVEE_S else DUREE_ABSENTE_S
        }

    fun ecrire(artiste: String, titre: String, url: String?, maintenant: Long) {
        val cle = Titre(artiste, titre).cle
        // Removing the key first puts it at the end of the insertion order, so the first key is
        // always the oldest write.
        entrees.remove(cle)
        entrees[cle] = Entree(url, maintenant)
        while (entrees.size > MAX) entrees.remove(entrees.keys.first())
    }

    fun serialiser(): String = JsonObject(entrees.mapValues { (_, e) ->
        buildJsonObject { put("url", e.url); put("le", e.le) }
    }).toString()

    companion object {
        const val DUREE_TROUVEE_S = 30 * 86_400L
        const val DUREE_ABSENTE_S = 7 * 86_400L
        const val MAX = 2000

        /** Lecture tolérante : un texte absent ou illisible donne un cache vide. */
        fun charger(texte: String?): CacheJaquettes {
            val racine = objet(texte?.let(::analyser))
            val entrees = LinkedHashMap<String, Entree>()
            racine?.forEach { (cle, v) ->
                val o = objet(v) ?: return@forEach
                // Entries without le are skipped. Loading does not trim to MAX; the next ecrire
                // does.
                entrees[cle] = Entree(urlHttpsSure(chaine(o, "url")), entier(o, "le") ?: return@forEach)
            }
            return CacheJaquettes(entrees)
        }
    }
}
