package fr.talraria.aceradios.coeur

/**
 * Titres déjà notés, avec l'instant où ils l'ont été.
 *
 * Une entrée reste valable [DUREE] secondes ; au-delà de [MAX] entrées, les plus anciennes
 * sont retirées.
 */
class MemoireAppris(entrees: Map<String, Long> = emptyMap()) {

    companion object {
        /** Un an, en secondes. */
        const val DUREE: Long = 86_400L * 365

        const val MAX = 5_000
    }

    /** Clé -> dernier instant où le titre a été noté. */
    private val horodatages = LinkedHashMap<String, Long>(entrees)

    /** Vrai si le titre a été noté il y a moins de [DUREE]. */
    fun deja(t: Titre, maintenant: Long): Boolean =
        horodatages[t.cle]?.let { maintenant - it < DUREE } == true

    fun noter(t: Titre, maintenant: Long) {
        // Les entrées échues sont retirées à chaque ajout.
        horodatages.entries.removeAll { maintenant - it.value >= DUREE }
        // Removing before re-inserting moves the key to the end of insertion order, so the first
        // key is always the least recently noted.
        horodatages.remove(t.cle)
        horodatages[t.cle] = maintenant
        // Evicts from the front, so the oldest notes go first until at most MAX remain.
        while (horodatages.size > MAX) horodatages.remove(horodatages.keys.first())
    }

    val taille: Int get() = horodatages.size

    fun entrees(): Map<String, Long> = horodatages.toMap()
}
