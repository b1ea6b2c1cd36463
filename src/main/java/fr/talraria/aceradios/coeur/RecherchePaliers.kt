package fr.talraria.aceradios.coeur

import java.time.Instant

/**
 * Recherche « par contenu » : paliers de pertinence, classement des stations
 * trouvées et intégration du résultat `recherche-titres`.
 */
object RecherchePaliers {

    /**
     * Order must match the champs list built in palier: the index returned by
     * Pertinence.champCumule is looked up here, so reordering one list without the other mislabels
     * the tier.
     */
    private val CHAMPS = listOf(Palier.NOM, Palier.GROUPE, Palier.DESCRIPTION, Palier.PLAYLIST)

    /** Palier de pertinence d'une station face à la requête (`null` si aucun accord). */
    fun palier(s: Station, libelleGroupe: String, mots: List<String>, d: Diffusion?, tolerant: Boolean = true): Palier? {
        // An empty query keeps every station, whether strict or tolerant.
        if (mots.isEmpty()) return Palier.NOM // requête vide : toutes les stations
        val champs = listOf(
            s.nom,
            "$libelleGroupe ${s.source ?: ""}",
            s.resume,
            d?.let { "${it.artiste} ${it.titre}" } ?: "",
        )
        return Pertinence.champCumule(mots, champs, tolerant)?.let { CHAMPS[it] }
    }

    /**
     * Classe les stations : d'abord tous les accords stricts (chaque mot présent),
     * s'il y en a ; sinon tous les accords tolérants. Tri par palier, puis par
     * [ClassementStations.comparer].
     */
    fun classer(
        stations: List<Station>,
        c: Catalogue,
        requete: String,
        diffusions: Map<String, Diffusion> = emptyMap(),
        favoris: Set<String> = emptySet(),
        ecoutes: Map<String, Int> = emptyMap(),
    ): List<Trouvee> {
        val mots = Recherche.mots(requete)
        val reqNorm = mots.joinToString(" ")
        val stricts = trouver(stations, diffusions, c, mots, reqNorm, tolerant = false)
        // The tolerant pass runs only when the strict pass finds nothing, so the two kinds of
        // match are never mixed.
        val retenues = stricts.ifEmpty { trouver(stations, diffusions, c, mots, reqNorm, tolerant = true) }
        // Ties within a tier go to ClassementStations.comparer; a station with no listening count
        // counts as 0.
        val comparateur = compareBy<Trouvee> { t -> t.palier.ordinal }
            .thenBy(ClassementStations.comparer) { t ->
                ClassementStations.Critere(
                    t.rang, t.station.nom, t.station.id in favoris, t.station.communautaire,
                    t.station.disponible, ecoutes[t.station.id] ?: 0,
                )
            }
        return retenues.sortedWith(comparateur)
    }

    private fun trouver(
        stations: List<Station>,
        diffusions: Map<String, Diffusion>,
        c: Catalogue,
        mots: List<String>,
        reqNorm: String,
        tolerant: Boolean,
    ): List<Trouvee> = stations.mapNotNull { s ->
        val d = diffusions[s.id]
        palier(s, c.libelleGroupe(s.groupe), mots, d, tolerant)?.let { p ->
            val r = when {
                // Rank 8 puts every tolerant match below strict ones (7 at most). A name rank
                // outside 1..6 falls back to 7. Rank 1 promotes the tier to EXACT, and the
                // broadcast is kept only for PLAYLIST matches.
                tolerant -> 8   // sous tous les exacts
                p == Palier.NOM -> ClassementStations.rang(s.nom, reqNorm).takeIf { it in 1..6 } ?: 7
                else -> 7
            }
            Trouvee(s, if (r == 1) Palier.EXACT else p, if (p == Palier.PLAYLIST) d else null, r)
        }
    }

    /** Ligne affichée pour une station trouvée via « a diffusé » (avec ancienneté). */
    fun libelle(d: Diffusion, maintenant: Long): String {
        // Blank parts are dropped so no dangling separator appears; a blank artist with title "X"
        // gives "X".
        val morceau = listOf(d.artiste, d.titre).filter { it.isNotBlank() }.joinToString(" — ")
        val quand = d.debut?.let { debut ->
            val ecart = maintenant - debut
            // Seconds, truncated: an offset of 7300 gives "il y a 2 h". A start in the future
            // gives a negative offset, shown as "à l'instant".
            when {
                ecart < 60 -> "à l'instant"
                ecart < 3600 -> "il y a ${ecart / 60} min"
                ecart < 86400 -> "il y a ${ecart / 3600} h"
                else -> "il y a ${ecart / 86400} j"
            }
        }
        return "♪ a diffusé : $morceau" + (quand?.let { ", $it" } ?: "")
    }

    /** Réponse `recherche-titres.php` → stations actuellement en ondes. */
    fun lireApi(texte: String): Map<String, Diffusion> =
        liste(objet(analyser(texte))?.get("stations"))
            .orEmpty()
            .mapNotNull { élément ->
                val o = objet(élément)
                // Entries without an id or with an empty cleaned title are dropped; for a repeated
                // id, toMap keeps the last.
                val id = texte(o, "id") ?: return@mapNotNull null
                val titre = Nettoyage.texte(texte(o, "titre")).ifEmpty { return@mapNotNull null }
                // Date illisible : diffusion gardée sans ancienneté.
                val debut = texte(o, "debut")?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }
                id to Diffusion(Nettoyage.texte(texte(o, "artiste")), titre, debut)
            }
            .toMap()

    /**
     * The query is trimmed and capped at 80 characters before encoding.
     */
    fun urlApi(base: String, requete: String): String =
        "$base/api/v1/recherche-titres.php?q=" + ApiSite.encoder(requete.trim().take(80))

    /** Fusionne les résultats local et API : le signal le plus récent par station. */
    fun fusionner(a: Map<String, Diffusion>, b: Map<String, Diffusion>): Map<String, Diffusion> =
        (a.keys + b.keys).associateWith { id ->
            listOfNotNull(a[id], b[id]).maxBy { it.debut ?: 0L }
        }

    /**
     * Historique local → stations ayant joué un morceau correspondant.
     */
    fun local(historique: Map<String, List<EntreeHistorique>>, requete: String): Map<String, Diffusion> {
        val mots = Recherche.mots(requete)
        // An empty query gives no local results here, unlike palier, which keeps every station.
        if (mots.isEmpty()) return emptyMap()
        return historique.mapNotNull { (id, entrees) ->
            entrees.filter { e ->
                Recherche.normaliser("${e.artiste} ${e.titre}").let { casier ->
                    mots.all { Recherche.contient(casier, it) }
                }
            }.maxByOrNull { it.debut }?.let { id to Diffusion(it.artiste, it.titre, it.debut) }
        }.toMap()
    }
}
