package fr.talraria.aceradios.emissions

import java.util.LinkedHashMap

/**
 * Mémoire bornée des contenus de description déjà lus. Un LinkedHashMap en accès
 * ordonné évince l'entrée la moins récemment utilisée au-delà de 6 entrées.
 */
internal class MemoireDescriptions : LinkedHashMap<String, ContenuDescription>(8, 0.75f, true) {
    /**
     * Checked after each insertion: adding a 7th key drops the least recently accessed one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ContenuDescription>) =
        size > 6
}
