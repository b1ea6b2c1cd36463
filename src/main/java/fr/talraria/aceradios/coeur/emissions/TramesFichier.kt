package fr.talraria.aceradios.coeur.emissions

// Empreintes d'un épisode : hachages et durées par trame en µs.
class TramesFichier(val hachages: LongArray, val dureesUs: LongArray) {
    // Début de chaque trame dans l'épisode, en µs (n trames → n+1 bornes).
    fun debutsUs(): LongArray {
        val ls = LongArray(dureesUs.size + 1)
        // This is a running sum from 0: durations [26,26,24] give [0,26,52,76].
        for (i in dureesUs.indices) ls[i + 1] = ls[i] + dureesUs[i]
        return ls
    }
}
