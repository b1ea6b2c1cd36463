package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.booleen
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte

import kotlin.math.abs

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Carnet d'instants retenus : moments d'une émission à garder, avec une
 * note libre.
 */
object InstantsRetenus {
    /** Garde-fou de taille du carnet (instants). */
    const val MAX = 500

    /** Longueur maximale d'une note. */
    const val NOTE_MAX = 80

    /**
     * Anti-doublon : deux retenues à moins de deux secondes l'une de l'autre
     * sur le même épisode sont un doublon.
     */
    const val DOUBLON_MS = 2_000L

    /** Résume une note saisie : espaces internes aplatis, longueur bornée. */
    fun note(texte: String): String =
        texte.trim().replace(Regex("\\s+"), " ").take(NOTE_MAX)

    /** Identifiant unique : clé série + instant (secondes) + date de retenue. */
    fun identifiant(cle: String, tMs: Long, le: Long): String =
        "$cle-${tMs / 1_000}-$le"

    /** Carnet → JSON versionné. */
    fun ecrire(liste: List<InstantRetenu>): String =
        buildJsonObject {
            put("format", 1)
            put("instants", buildJsonArray {
                liste.forEach {
                    add(buildJsonObject {
                        put("id", it.id)
                        put("cle", it.cle)
                        put("emission", it.emission)
                        put("titre", it.titre)
                        put("t_ms", it.tMs)
                        put("exact", it.exact)
                        // Unknown values are left out instead of written as null. lire reads an
                        // absent field as null.
                        it.fichierMs?.let { ms -> put("fichier_ms", ms) }
                        it.annonceeMs?.let { ms -> put("annoncee_ms", ms) }
                        if (it.note.isNotEmpty()) put("note", it.note)
                        put("le", it.le)
                    })
                }
            })
        }.toString()

    /** JSON → carnet. Tolère l'absence de champs optionnels. */
    fun lire(texte: String?): List<InstantRetenu> {
        // A null text, unparseable JSON or a missing "instants" array all give an empty carnet.
        if (texte == null) return emptyList()
        val tableau = liste(objet(texte.analyser())?.get("instants")) ?: return emptyList()
        return tableau.mapNotNull {
            val o = objet(it) ?: return@mapNotNull null
            val cle = o.texte("cle")
            // Entries with a blank key or a key over 200 characters are skipped, not rejected as a
            // whole.
            if (cle.isNullOrBlank() || cle.length > 200) return@mapNotNull null
            val tMs = o.entier("t_ms") ?: return@mapNotNull null
            if (tMs < 0) return@mapNotNull null
            // A missing date becomes 0, which the rebuilt id then contains.
            val le = o.entier("le") ?: 0L
            InstantRetenu(
                id = o.texte("id") ?: identifiant(cle, tMs, le),
                cle = cle,
                emission = o.texte("emission").orEmpty(),
                titre = o.texte("titre").orEmpty(),
                tMs = tMs,
                exact = o.booleen("exact"),
                fichierMs = o.entier("fichier_ms"),
                annonceeMs = o.entier("annoncee_ms"),
                note = note(o.texte("note").orEmpty()),
                le = le,
            )
        }
    }

    /**
     * Ajoute une retenue au carnet (la plus récente en tête). Anti-doublon :
     * toucher deux fois la même retenue ne crée pas deux instants si les
     * clics sont à moins de [DOUBLON_MS] l'un de l'autre sur le même
     * épisode. Au-delà, la retenue la plus ancienne tombe (carnet borné à
     * [MAX]).
     */
    fun ajouter(liste: List<InstantRetenu>, i: InstantRetenu): List<InstantRetenu> {
        // Any instant on the same key within 2 s is dropped, so the new one replaces it. 10 000
        // and 11 999 ms are duplicates, 10 000 and 12 000 are not.
        val reste = liste.filterNot {
            it.cle == i.cle && abs(it.tMs - i.tMs) < DOUBLON_MS
        }
        // The newest goes first, so take(MAX) cuts the oldest. With 500 stored plus one new, the
        // last old one falls.
        return (listOf(i) + reste).take(MAX)
    }

    /**
     * Retire l'instant [id] : (carnet sans l'instant, index d'origine), ou
     * null s'il est absent.
     */
    fun retirer(liste: List<InstantRetenu>, id: String): Pair<List<InstantRetenu>, Int>? {
        val index = liste.indexOfFirst { it.id == id }
        if (index < 0) return null
        // Only the first match is removed. The index lets remettre put it back in place.
        return liste.filterIndexed { i, _ -> i != index } to index
    }

    /** Remet [i] à l'index [place], sauf s'il est déjà présent. */
    fun remettre(liste: List<InstantRetenu>, i: InstantRetenu, place: Int): List<InstantRetenu> {
        // An id already present is left alone, so the same undo applied twice has no further
        // effect.
        if (liste.any { it.id == i.id }) return liste
        // An out-of-range place is clamped to the ends, and a full carnet loses its last entry.
        return liste.toMutableList()
            .apply { add(place.coerceIn(0, size), i) }
            .take(MAX)
    }

    /** Remplace la note de l'instant [id] (chaîne vide = note effacée). */
    fun avecNote(liste: List<InstantRetenu>, id: String, texte: String): List<InstantRetenu> =
        liste.map { if (it.id == id) it.copy(note = note(texte)) else it }
}
