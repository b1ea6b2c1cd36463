package fr.talraria.aceradios.coeur

import kotlin.math.abs

/**
 * Dédoublonnage de l'historique d'écoute.
 *
 * Deux passages sont le MÊME SI même (artiste, titre) normalisé ET écart < 30 min.
 */
object DoublonsHistorique {
    /** Nombre de passages récents comparés. */
    const val PROFONDEUR = 3

    /** Écart maximal entre deux passages du même morceau pour qu'ils ne fassent qu'un. */
    const val FENETRE_S: Long = 30 * 60

    /** "même morceau" : repose sur Normalisation.cleAime. */
    fun cle(artiste: String, titre: String): String = Normalisation.cleAime(artiste, titre)

    /** Le prédicat central : deux clés normalisées, des débuts à moins de 30 min. */
    fun memePassage(cleA: String, debutA: Long, cleB: String, debutB: Long): Boolean =
        cleA == cleB && abs(debutA - debutB) < FENETRE_S

    /**
     * Retourne l'indice (0-based) du premier passage du MÊME morceau parmi les
     * [PROFONDEUR] premiers de [recentes], ou -1 si c'est un passage neuf.
     */
    fun <T> prolonge(
        recentes: List<T>,
        artiste: String,
        titre: String,
        debut: Long,
        cleDe: (T) -> String,
        debutDe: (T) -> Long,
    ): Int {
        // The key is normalised once and compared with each item's cleDe result.
        val cleRecherchee = cle(artiste, titre)
        // Only the first PROFONDEUR items are checked, and the first match wins.
        recentes.take(PROFONDEUR).forEachIndexed { index, item ->
            if (memePassage(cleDe(item), debutDe(item), cleRecherchee, debut)) return index
        }
        return -1
    }

    /**
     * Ne retient, par station, un passage que s'il n'existe aucun passage conservé du
     * même morceau à moins de [FENETRE_S] secondes.
     */
    fun <T> nettoyer(
        l: List<T>,
        station: (T) -> String,
        cleDe: (T) -> String,
        debutDe: (T) -> Long,
    ): List<T> {
        // A fresh Filtre per call, so state from earlier lists never leaks in.
        val filtre = Filtre(station, cleDe, debutDe)
        return l.filter(filtre::garder)
    }

    /**
     * Filtre à état : garde, par station, les [PROFONDEUR] derniers passages retenus.
     */
    class Filtre<T>(
        private val station: (T) -> String,
        private val cleDe: (T) -> String,
        private val debutDe: (T) -> Long,
    ) {
        /**
         * Per station, the last kept (key, start) pairs, oldest first, at most PROFONDEUR.
         */
        private val gardees = mutableMapOf<String, ArrayDeque<Pair<String, Long>>>()

        /** Thread-safe : @Synchronized. */
        @Synchronized
        fun garder(x: T): Boolean {
            val cle = cleDe(x)
            val debut = debutDe(x)
            val histo = gardees.getOrPut(station(x)) { ArrayDeque() }
            // The window is strict: starts 1000 and 2799 are the same play, but 1000 and 2800 are
            // distinct.
            if (histo.any { (c, d) -> memePassage(c, d, cle, debut) }) return false
            // A rejected duplicate is never stored, so later plays are compared with the first
            // kept one.
            histo.addLast(cle to debut)
            // Drops the oldest entry to stay within PROFONDEUR.
            if (histo.size > PROFONDEUR) histo.removeFirst()
            return true
        }
    }
}
