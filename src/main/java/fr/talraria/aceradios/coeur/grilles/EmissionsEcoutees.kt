package fr.talraria.aceradios.coeur.grilles

import fr.talraria.aceradios.coeur.LigneHistorique
import fr.talraria.aceradios.coeur.Recherche
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Journal local des émissions que l’utilisateur a écoutées, du plus récent au plus ancien.
 */
object EmissionsEcoutees {
    /** Nombre maximal d’émissions conservées. */
    const val LIMITE = 300

    /**
     * Ajoute [e] au journal, sauf si une émission de même station et de même début y figure déjà.
     * Le journal reste trié du plus récent au plus ancien et borné à [LIMITE].
     */
    fun noter(liste: List<EmissionEcoutee>, e: EmissionEcoutee): List<EmissionEcoutee> {
        // Station and start form the key. The entry already present is kept, and [e] is dropped
        // even if its other fields differ.
        if (liste.any { it.stationId == e.stationId && it.debut == e.debut }) return liste
        // Sorting happens before truncation, so the oldest entries are dropped. [e] itself is lost
        // if it is older than 300 others.
        return (listOf(e) + liste).sortedByDescending { it.debut }.take(LIMITE)
    }

    /**
     * Les émissions de [stationId], hors celle qui a commencé à [sauf].
     */
    fun deStation(
        liste: List<EmissionEcoutee>,
        stationId: String,
        sauf: Long? = null,
    ): List<EmissionEcoutee> =
        liste.filter { it.stationId == stationId && (sauf == null || it.debut != sauf) }

    /**
     * Entrelace le journal de titres et les émissions ; [titres] et [emissions] vont tous deux
     * du plus récent au plus ancien.
     */
    fun entrelacer(
        titres: List<LigneHistorique>,
        emissions: List<EmissionEcoutee>,
    ): List<LignePrecedente> = entrelacerLignes(titres.map { LignePrecedente.Titre(it) }, emissions)

    /**
     * Insère chaque émission avant la première ligne qui a commencé avant elle ; une ligne sans
     * début n’en place aucune.
     */
    fun entrelacerLignes(
        lignes: List<out LignePrecedente>,
        emissions: List<EmissionEcoutee>,
    ): List<LignePrecedente> {
        val out = ArrayList<LignePrecedente>(lignes.size + emissions.size)
        var i = 0
        for (ligne in lignes) {
            val debut = ligne.debut
            // This relies on both lists being sorted newest first. The strict ">" puts a line
            // before an emission with the same start. A line without a start releases no emission,
            // so pending ones wait for the next dated line.
            while (debut != null && i < emissions.size && emissions[i].debut > debut) {
                out.add(LignePrecedente.Emission(emissions[i])); i++
            }
            out.add(ligne)
        }
        // Émissions restantes, plus anciennes que toutes les lignes placées.
        while (i < emissions.size) {
            out.add(LignePrecedente.Emission(emissions[i])); i++
        }
        return out
    }

    /** Filtre de recherche : vrai si le texte normalisé est vide ou figure dans le titre
     *  ou l’animateur de l’émission. */
    fun correspond(e: EmissionEcoutee, texte: String): Boolean {
        // A blank query matches every emission.
        val q = Recherche.normaliser(texte).trim()
        return q.isEmpty() ||
            Recherche.normaliser(
                listOfNotNull(e.titre, e.animateur).joinToString(" "),
            ).contains(q)
    }

    // --- Persistance JSON ---

    fun versJson(liste: List<EmissionEcoutee>): JsonArray =
        JsonArray(
            liste.map { e ->
                JsonObject(
                    buildMap {
                        put("station", JsonPrimitive(e.stationId))
                        put("debut", JsonPrimitive(e.debut))
                        put("fin", JsonPrimitive(e.fin))
                        put("titre", JsonPrimitive(e.titre))
                        // Absent optional fields are omitted rather than written as null.
                        e.animateur?.let { put("animateur", JsonPrimitive(it)) }
                        e.image?.let { put("image", JsonPrimitive(it)) }
                        e.lien?.let { put("lien", JsonPrimitive(it)) }
                    },
                )
            },
        )

    fun deJson(a: JsonArray?): List<EmissionEcoutee> =
        a.orEmpty()
            .mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                EmissionEcoutee(
                    stationId = o.texte("station") ?: return@mapNotNull null,
                    debut = o.entier("debut") ?: return@mapNotNull null,
                    fin = o.entier("fin") ?: return@mapNotNull null,
                    titre = o.texte("titre")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                    animateur = o.texte("animateur"),
                    image = o.texte("image")?.takeIf { it.startsWith("https://") },
                    lien = o.texte("lien")?.takeIf { it.startsWith("https://") },
                )
            }.sortedByDescending { it.debut }
            .take(LIMITE)
}
