package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Journal LOCAL de ce qui a été entendu, construit sur CET appareil en écoutant, par station
 * (clé = id de la station).
 *
 * Pur et testable : l'état persistant est le JSON de [serialiser], relu par [charger].
 */
class HistoriqueLocal private constructor(
    private val parStation: MutableMap<String, MutableList<EntreeHistorique>>,
) {
    constructor() : this(mutableMapOf())

    /** Les écoutes d'une station, du plus récent au plus ancien, les successions identiques
     *  nettoyées à la lecture. */
    fun station(id: String): List<EntreeHistorique> =
        DoublonsHistorique.nettoyer(
            parStation[id]?.toList().orEmpty(),
            { id },
            { DoublonsHistorique.cle(it.artiste, it.titre) },
            { it.debut },
        )

    /** Tout l'historique local, par id de station. */
    fun stations(): Map<String, List<EntreeHistorique>> = parStation.mapValues { it.value.toList() }

    /**
     * Note le titre courant d'une station (en tête du registre). `true` si c'est une NOUVELLE
     * écoute ; `false` si le même titre est déjà noté comme la même écoute (rien n'est ajouté, mais
     * la pochette et la date de fin manquantes sont reprises). [maintenant] sert de début quand le
     * titre n'en porte pas ; ce début clôt l'écoute précédente si elle était encore ouverte.
     */
    fun noter(stationId: String, t: Titre, maintenant: Long): Boolean {
        val liste = parStation.getOrPut(stationId) { mutableListOf() }
        val precedent = liste.firstOrNull()
        val debut = t.debut ?: maintenant
        val entree = EntreeHistorique(t.artiste, t.titre, debut, t.fin, t.pochette)
        val existant = DoublonsHistorique.prolonge(
            liste, t.artiste, t.titre, debut, { DoublonsHistorique.cle(it.artiste, it.titre) }, { it.debut },
        )
        if (existant >= 0) {
            // Le titre joué est déjà en mémoire : on n'en ajoute pas un doublon, on ne fait que
            // compléter ses métadonnées (date de fin, pochette).
            val cour = liste[existant]
            val apportePochette = cour.pochette == null && t.pochette != null
            // Only the head entry takes the title's end date. An older match gets at most the
            // cover, so its end keeps the time set when the next title began.
            val apporteFin = cour.fin == null && t.fin != null && existant == 0
            if (apportePochette || apporteFin) {
                liste[existant] = cour.copy(
                    pochette = cour.pochette ?: t.pochette,
                    // seule l'écoute en tête reprend la date de fin du titre
                    fin = cour.fin ?: if (existant == 0) t.fin else null,
                )
            }
            // This is false even when the cover or end was just filled in. It only means no new
            // entry was added.
            return false
        }
        // Le nouveau titre clôt l'écoute précédente à l'instant où il commence.
        if (precedent != null && (precedent.fin == null || precedent.fin > debut) && debut > precedent.debut) {
            // The previous listening is closed only if it is open or ends after the new start, and
            // only if the new start is later than its own. This keeps a past end date from being
            // moved forward and stops a zero or negative duration.
            liste[0] = precedent.copy(fin = debut)
        }
        liste.add(0, entree)
        // Garde l'ordre du plus récent au plus ancien.
        if (liste.size > 1) liste.sortByDescending { it.debut }
        // This runs after the sort, so the oldest entries are dropped and at most 500 remain.
        while (liste.size > PAR_STATION) liste.removeAt(liste.lastIndex)
        return true
    }

    /**
     * Réaffecte, sous l'id canonique, les écoutes enregistrées sous un ancien id ([alias] : ancien
     * → canonique). En cas de collision (même début), l'écoute déjà au canonique l'emporte. `true`
     * si quelque chose a bougé.
     */
    fun migrer(alias: Map<String, String>): Boolean {
        // The keys are copied into a list first, because the loop removes map entries while it
        // runs.
        val aMigrer = parStation.keys.filter { it in alias }
        if (aMigrer.isEmpty()) return false
        for (legacy in aMigrer) {
            val entrees = parStation.remove(legacy) ?: continue
            val canonique = alias.getValue(legacy)
            val dest = parStation.getOrPut(canonique) { mutableListOf() }
            val connus = dest.mapTo(mutableSetOf()) { it.debut }
            // The destination's start times are collected first, so on a matching start the
            // canonical entry stays and the legacy one is dropped.
            for (e in entrees) if (connus.add(e.debut)) dest.add(e)
            if (dest.size > 1) dest.sortByDescending { it.debut }
            while (dest.size > PAR_STATION) dest.removeAt(dest.lastIndex)
        }
        return true
    }

    /** Retire les écoutes trop anciennes (début à plus de [DUREE] secondes de [maintenant]) et les
     *  stations restées vides. Retourne le nombre d'écoutes retirées. */
    fun purger(maintenant: Long): Int {
        var retires = 0
        val vides = mutableListOf<String>()
        for ((id, liste) in parStation) {
            val avant = liste.size
            // DUREE is 2,592,000 seconds. An entry exactly that old is kept, because the test is
            // strict.
            liste.removeAll { maintenant - it.debut > DUREE }
            retires += avant - liste.size
            if (liste.isEmpty()) vides += id
        }
        // Empty stations are removed after the loop so the map is not changed while it is being
        // iterated.
        for (id in vides) parStation.remove(id)
        return retires
    }

    fun serialiser(): String = getJson().encodeToString(Etat.serializer(), Etat(stations()))

    @Serializable
    private data class Etat(val stations: Map<String, List<EntreeHistorique>>)

    companion object {
        const val PAR_STATION = 500
        const val DUREE = 30L * 24 * 3600  // 30 jours, en secondes

        const val MEME_TITRE = 30 * 60L

        /** Lit le JSON (ou part d'un historique vide si absent/illisible). */
        fun charger(texte: String?): HistoriqueLocal {
            if (texte.isNullOrBlank()) return HistoriqueLocal()
            val etat = try {
                getJson().decodeFromString(Etat.serializer(), texte)
            } catch (_: Exception) {
                return HistoriqueLocal()
            }
            // Loaded lists are re-sorted and capped, because the JSON may be unordered or longer
            // than 500.
            return HistoriqueLocal(
                etat.stations
                    .mapValues { (_, liste) ->
                        liste.sortedByDescending { it.debut }.take(PAR_STATION).toMutableList()
                    }
                    .toMutableMap()
            )
        }
    }
}
