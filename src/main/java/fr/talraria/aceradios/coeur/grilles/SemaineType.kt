package fr.talraria.aceradios.coeur.grilles

import fr.talraria.aceradios.coeur.booleen
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.texte
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * On reconstruit la grille TYPE de la semaine à partir des émissions réelles (qui donnent des
 * créneaux exacts), par JOUR DE SEMAINE, puis on la projette sur les jours consultés. Créneaux
 * sur l'heure de Paris.
 */
object SemaineType {

    /**
     * Émissions réelles (temps réel) → grille TYPE de la semaine par jour de semaine (0=lundi…6),
     * datée de [luLe]. Heures converties en HEURE DE PARIS (= l'heure affichée dans le planning),
     * via [GrillesProgrammes.local].
     */
    fun versSemaine(emissions: List<Emission>, luLe: Long): Map<String, JourType> {
        class Accu(val emissions: MutableList<EmissionType> = mutableListOf(), var duree: Long = 0)
        val parJour = mutableMapOf<String, Accu>()
        for (e in emissions) {
            val dl = GrillesProgrammes.local(e.debut) // epoch-ms → date/heure locale de Paris
            val fl = GrillesProgrammes.local(e.fin)
            val jour = (dl.dayOfWeek.value - 1).toString() // 0=lundi … 6=dimanche
            val a = parJour.getOrPut(jour) { Accu() }
            /**
             * The whole duration counts towards the start day, even past midnight: 23:00→08:00
             * adds 9 h to that day.
             */
            a.duree += (e.fin - e.debut)
            /**
             * Only the first 80 emissions of a day are kept, but every one still adds to the
             * duration used for « complet ».
             */
            if (a.emissions.size < 80) a.emissions.add(
                EmissionType(
                    hhmm(dl.hour, dl.minute), hhmm(fl.hour, fl.minute),
                    e.titre, e.animateur, e.image, e.lien
                )
            )
        }
        // Un jour est « complet » dès que ses émissions cumulent au moins 12 h.
        return parJour.mapValues { (_, a) -> JourType(luLe, a.duree >= 12 * 3600L, a.emissions.sortedBy { it.debut }) }
    }

    /**
     * Fusionne une grille par-dessus l'existante : complète par jour, sans jamais écraser une grille
     * « complète » par une « partielle ». null/vide → la nouvelle.
     */
    fun fusionner(ancienne: Map<String, JourType>?, nouvelle: Map<String, JourType>): Map<String, JourType> {
        val m = ancienne.orEmpty().toMutableMap()
        for ((k, v) in nouvelle) {
            val a = m[k]
            // The new day wins unless the old day is complete and the new one is partial.
            if (v.complet || a == null || !a.complet) m[k] = v
        }
        return m
    }

    /** Diffusion en cours à l'instant [maintenant] (epoch-ms), déduite de la grille TYPE. null si vide. */
    fun enCours(semaine: Map<String, JourType>?, maintenant: Long): Diffusion? {
        if (semaine.isNullOrEmpty()) return null
        val ajourd = GrillesProgrammes.local(maintenant).toLocalDate()
        // Previous-day occurrences come first, so if slots overlap, the one carried over from
        // before midnight wins.
        return occurrences(semaine, ajourd).firstOrNull { it.debut <= maintenant && maintenant < it.fin }
    }

    /**
     * Calendrier du JOUR [maintenant] (triées par début, chacune avec son état vs [maintenant]).
     * Inclut les émissions démarrées la veille qui se terminent APRÈS minuit Paris du jour consulté.
     */
    fun grilleDuJour(semaine: Map<String, JourType>?, maintenant: Long): List<Diffusion> {
        if (semaine.isNullOrEmpty()) return emptyList()
        val jour = GrillesProgrammes.local(maintenant).toLocalDate()
        // A previous-day slot ending exactly at 00:00 has fin == minuit and is left out by the
        // filter below.
        val minuit = GrillesProgrammes.instantParis(jour, 0, 0)
        return occurrences(semaine, jour).sortedBy { it.debut }
            .filter { it.fin > minuit }
            .map {
                // The end is tested first, so a slot that has already ended is PASSE even though
                // its start is also past.
                val etat = when {
                    it.fin <= maintenant -> EtatDiffusion.PASSE
                    it.debut <= maintenant -> EtatDiffusion.EN_COURS
                    else -> EtatDiffusion.A_VENIR
                }
                it.copy(etat = etat)
            }
    }

    /** Diffusions candidates du jour [jourLocal] + de la VEILLE (pour les émissions qui enjambent minuit). */
    internal fun occurrences(semaine: Map<String, JourType>, jourLocal: LocalDate): List<Diffusion> {
        val out = mutableListOf<Diffusion>()
        for (offset in -1L..0L) {
            val jour = jourLocal.plusDays(offset)
            val jt = semaine[(jour.dayOfWeek.value - 1).toString()]
            for (e in jt?.emissions.orEmpty()) {
                // Entries whose times hm does not accept are skipped.
                val d = ExtractionsGrilles.hm(e.debut) ?: continue
                val f = ExtractionsGrilles.hm(e.fin) ?: continue
                // traverse minuit (ex. 23:00→08:00) → fin le jour suivant
                val along = compareValuesBy(f, d, { it.first }, { it.second }) <= 0
                // Only slots that cross midnight are taken from the previous day, since only they
                // can still be running today.
                if (offset == -1L && !along) continue // la veille n'aide que si elle traverse minuit
                val debutI = GrillesProgrammes.instantParis(jour, d.first, d.second)
                // For a crossing slot the end falls on the next day: Monday 23:00→08:00 runs from
                // Monday 23:00 to Tuesday 08:00, Paris time.
                val finI = GrillesProgrammes.instantParis(if (along) jour.plusDays(1) else jour, f.first, f.second)
                out += Diffusion(debutI, finI, e.titre, e.animateur, e.image, e.lien)
            }
        }
        return out
    }

    /** (h,m) entiers → « HH:MM » (pour re-stocker les créneaux réels normalisés en JSON). */
    internal fun hhmm(h: Int, m: Int): String =
        "%02d:%02d".format(h, m)

    /** Sérialise une grille TYPE vers JSON (persistance cache). */
    fun versJson(s: Map<String, JourType>): JsonObject = buildJsonObject {
        for ((k, jt) in s) put(k, buildJsonObject {
            put("lu_le", JsonPrimitive(jt.luLe))
            put("complet", JsonPrimitive(jt.complet))
            put("emissions", JsonArray(jt.emissions.map { e -> buildJsonObject {
                put("debut", JsonPrimitive(e.debut)); put("fin", JsonPrimitive(e.fin))
                put("titre", JsonPrimitive(e.titre))
                // Absent optional fields are left out of the JSON rather than written as null.
                e.animateur?.let { put("animateur", JsonPrimitive(it)) }
                e.image?.let { put("image", JsonPrimitive(it)) }
                e.lien?.let { put("lien", JsonPrimitive(it)) }
            } }))
        })
    }

    /** Désérialise une grille TYPE depuis JSON. */
    fun deJson(o: JsonObject?): Map<String, JourType> {
        if (o == null) return emptyMap()
        val out = mutableMapOf<String, JourType>()
        for ((k, v) in o) {
            val jt = v as? JsonObject ?: continue
            val em = (jt["emissions"] as? JsonArray)?.mapNotNull { el ->
                val e = el as? JsonObject ?: return@mapNotNull null
                EmissionType(texte(e, "debut") ?: "", texte(e, "fin") ?: "",
                    texte(e, "titre") ?: "", texte(e, "animateur"), texte(e, "image"), texte(e, "lien"))
            } ?: emptyList()
            // A missing "lu_le" becomes 0.
            out[k] = JourType(entier(jt, "lu_le") ?: 0L, booleen(jt, "complet"), em)
        }
        return out
    }
}
