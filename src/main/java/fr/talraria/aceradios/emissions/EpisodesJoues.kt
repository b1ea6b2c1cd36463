package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Episode

import java.util.LinkedHashMap

/**
 * Mémoire des derniers épisodes joués. Un LinkedHashMap en accès ordonné évince
 * l'entrée la moins récemment utilisée au-delà de 20 entrées.
 */
internal class EpisodesJoues : LinkedHashMap<String, Episode>(8, 0.75f, true) {
    /**
     * Checked after each insertion: adding a 21st key drops one, so size stays 20.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Episode>) = size > 20
}
