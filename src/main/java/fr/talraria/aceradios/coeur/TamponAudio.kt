package fr.talraria.aceradios.coeur

/**
 * Tampon circulaire d'octets audio bruts, borné en **mémoire** (et non en temps) :
 * il garde les derniers octets reçus du flux, quel que soit leur débit.
 * Thread-safe (écritures et lecture via mutex).
 */
class TamponAudio(private val capacite: Int = 2_097_152) {
    private val donnees = ByteArray(capacite)
    private var debut = 0
    private var taille0 = 0

    @get:Synchronized
    val taille: Int get() = taille0

    /** Ajoute des octets ; si plus que la capacité arrivent, ne garde que les plus récents. */
    @Synchronized
    fun ecrire(octets: ByteArray, decalage: Int, longueur: Int) {
        var off = decalage
        var lon = longueur
        // When a chunk is at least the capacity, only its last capacite bytes are kept. For
        // example, 3,000,000 bytes into 2,097,152 skips the first 902,848.
        if (lon >= capacite) { off += (lon - capacite); lon = capacite }
        for (i in 0 until lon) {
            donnees[(debut + taille0) % capacite] = octets[off + i]
            // Once the buffer is full, each new byte overwrites the oldest one and moves debut
            // forward.
            if (taille0 < capacite) taille0++ else debut = (debut + 1) % capacite
        }
    }

    /** Les [n] derniers octets (ou moins s'il y en a peu), dans l'ordre d'arrivée. */
    @Synchronized
    fun derniers(n: Int): ByteArray {
        val lon = minOf(n, taille0)
        val sortie = ByteArray(lon)
        // This is the index of the first of the last lon bytes, wrapped modulo the capacity.
        val depart = (debut + taille0 - lon) % capacite
        for (i in 0 until lon) sortie[i] = donnees[(depart + i) % capacite]
        return sortie
    }

    @Synchronized
    fun vider() { debut = 0; taille0 = 0 }
}
