package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Construit le journal affiché : regroupe les passages voisins d'un même titre et
 * replie les diffusions non reconnues consécutives.
 */
object HistoriqueLisible {

    /** Deux passages d'un même titre à moins de 15 min (900 s) sont regroupés. */
    const val ECART_DOUBLON: Long = 900

    /** Heure de Paris, heure d'été comprise. */
    private val HEURE: DateTimeFormatter =
        DateTimeFormatter.ofPattern("H 'h' mm").withZone(ZoneId.of("Europe/Paris"))

    /** « 12 titres non reconnus · 20 h 14–22 h 33 ». */
    fun libelleNonReconnus(nombre: Int, debut: Long, fin: Long): String {
        val de = HEURE.format(Instant.ofEpochSecond(debut))
        val a = HEURE.format(Instant.ofEpochSecond(fin))
        // Both ends in the same minute show a single time.
        val plage = if (de == a) de else "$de–$a"
        val titres = if (nombre == 1) "1 titre non reconnu" else "$nombre titres non reconnus"
        return "$titres · $plage"
    }

    /** Une entrée du journal, sous l'une ou l'autre de ses deux formes. */
    sealed class Element {
        /** Un titre, éventuellement joué plusieurs fois. */
        data class Titre(val ligne: LigneHistorique, val passages: Int = 1) : Element()

        /** Les diffusions non reconnues consécutives, repliées en une seule entrée. */
        data class NonReconnus(
            val nombre: Int,
            val debut: Long,
            val fin: Long,
            val codes: List<String>,
        ) : Element() {
            val libelle: String get() = libelleNonReconnus(nombre, debut, fin)
        }
    }

    /** Une ligne non reconnue par passage de code, sans artiste ni titre. */
    fun lignesPassages(passages: List<PassageCode>): List<LigneHistorique> =
        passages.map { passage ->
            LigneHistorique(
                "", "", passage.debut, null, OrigineTitre.TELEPHONE, false,
                code = passage.code, nonReconnu = true,
            )
        }

    /** Donne artiste et titre aux lignes non reconnues dont le code est désormais connu. */
    fun resoudre(
        lignes: List<LigneHistorique>,
        connu: (code: String) -> Pair<String, String>?,
    ): List<LigneHistorique> = lignes.map { ligne ->
        val code = ligne.code ?: return@map ligne
        // A line with a code that is already recognised is left as is.
        if (!ligne.nonReconnu) return@map ligne
        val fiche = connu(code) ?: return@map ligne
        ligne.copy(artiste = fiche.first, titre = fiche.second, nonReconnu = false)
    }

    /**
     * Le journal, replié : deux passages consécutifs d'un même titre, voisins dans le
     * temps, ne font qu'une ligne portant le nombre de passages. Les inconnus
     * consécutifs s'amassent en un seul bloc ; un passage reconnu referme l'amas.
     */
    fun construire(lignes: List<LigneHistorique>): List<Element> {
        val sortie = ArrayList<Element>(lignes.size)
        for (ligne in lignes) {
            val derniere = sortie.lastOrNull()
            if (ligne.nonReconnu) {
                // Sans heure, la ligne reprend le début du bloc en cours.
                val debut = ligne.debut ?: (derniere as? Element.NonReconnus)?.debut ?: 0L
                if (derniere is Element.NonReconnus) {
                    // fin is never touched here. It keeps the first line's time, which is the
                    // latest if lines run newest first, as the fusion call order assumes. debut
                    // only ever moves earlier.
                    sortie[sortie.lastIndex] = derniere.copy(
                        nombre = derniere.nombre + 1,
                        debut = minOf(derniere.debut, debut),
                        codes = derniere.codes + listOfNotNull(ligne.code),
                    )
                } else {
                    sortie += Element.NonReconnus(
                        nombre = 1,
                        debut = debut,
                        fin = debut,
                        codes = listOfNotNull(ligne.code),
                    )
                }
                continue
            }
            // The merged entry keeps the debut of its newest line, so each older line is measured
            // against that one, not the previous passage. Example: 20:30, 20:20 and 20:10 give one
            // entry of two passages, then a new entry at 20:10.
            if (derniere is Element.Titre && memeTitre(derniere.ligne, ligne)) {
                // Le plus récent mène le groupe ; l'ancien, sa pochette si la nouvelle
                // n'en a pas reçu encore.
                sortie[sortie.lastIndex] = derniere.copy(
                    ligne = fusion(derniere.ligne, ligne),
                    passages = derniere.passages + 1,
                )
            } else {
                sortie += Element.Titre(ligne)
            }
        }
        return sortie
    }

    /** Même fiche *et* passages à moins d'un quart d'heure : deux diffusions à part sinon. */
    private fun memeTitre(a: LigneHistorique, b: LigneHistorique): Boolean {
        if (Normalisation.cleTitre(a.artiste, a.titre) != Normalisation.cleTitre(b.artiste, b.titre)) return false
        val da = a.debut
        val db = b.debut
        // If either time is missing, the same key alone is enough to merge.
        return da == null || db == null || abs(da - db) <= ECART_DOUBLON
    }

    private fun fusion(recente: LigneHistorique, ancienne: LigneHistorique): LigneHistorique =
        recente.copy(
            pochette = recente.pochette ?: ancienne.pochette,
            // La ligne reste « en cours » si l'un des deux passages l'est.
            enCours = recente.enCours || ancienne.enCours,
        )
}
