/*
 * Counts how often each track played on one station, then merges those counts with a history map.
 * compter groups lines under a normalized artist/title key, adds up play counts and keeps the
 * latest start. fusionner keeps the larger value from either source and returns a sorted list.
 */
package fr.talraria.aceradios.coeur

import kotlin.math.max

/** Calcul de la diffusion par artiste/titre pour une station. */
object DiffusionsStation {
    /**
     * Artist names are sorted before joining, so "A, B" and "B, A" produce the same key.
     */
    fun cle(artiste: String, titre: String): String =
        Correspondance.artistes(artiste).sorted().joinToString(",") + "|" + Correspondance.titre(titre)

    fun compter(lignes: List<PassageStation>, station: String): Map<String, TitreDiffusion> =
        buildMap {
            lignes.forEach { ligne ->
                if (ligne.titre.isBlank()) return@forEach
                // A line with a null or empty station counts for any station. Otherwise it counts
                // only when it matches the requested station.
                if (!ligne.station.isNullOrEmpty() && ligne.station != station) return@forEach
                val clef = cle(ligne.artiste, ligne.titre)
                val actuel = get(clef)
                put(
                    clef,
                    if (actuel == null) TitreDiffusion(
                        artiste = ligne.artiste,
                        titre = ligne.titre,
                        fois = ligne.fois.coerceAtLeast(0),
                        dernier = ligne.debut.coerceAtLeast(0L),
                    ) else actuel.copy(
                        fois = actuel.fois + ligne.fois.coerceAtLeast(0),
                        dernier = max(actuel.dernier, ligne.debut.coerceAtLeast(0L)),
                    )
                )
            }
        }

    /**
     * The result is sorted by fois descending, then newest dernier, then artiste and titre. For
     * example, two tracks with 5 plays each put the later dernier first.
     */
    fun fusionner(
        entendus: Map<String, TitreDiffusion>,
        historique: Map<String, TitreDiffusion>,
    ): List<TitreDiffusion> = buildMap {
        putAll(entendus)
        historique.forEach { (clef, valeur) ->
            val local = get(clef)
            put(
                clef,
                if (local == null) valeur else local.copy(
                    fois = max(local.fois, valeur.fois),
                    dernier = max(local.dernier, valeur.dernier),
                )
            )
        }
    }.values.sortedWith(compareBy({ -it.fois }, { -it.dernier }, { it.artiste }, { it.titre }))
}
