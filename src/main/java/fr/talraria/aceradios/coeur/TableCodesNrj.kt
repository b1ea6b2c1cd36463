package fr.talraria.aceradios.coeur

/**
 * Table d'apprentissage des identifiants NRJ -> artiste + titre (mutualisée entre
 * stations). Bornée pour ne pas grossir à l'infini.
 */
class TableCodesNrj {
    /**
     * Each insert evicts the oldest entry once size exceeds MAX, so the table never holds more
     * than 200 codes.
     */
    private val table = object : LinkedHashMap<String, Pair<String, String>>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<String, String>>) =
            size > MAX
    }

    @Synchronized
    fun alimenter(m: List<MorceauNrj>) {
        // Entries with an empty code are skipped and never overwrite a known code.
        for (nrj in m) if (nrj.code.isNotEmpty()) {
            val cle = NrjAudio.cle(nrj.code)
            table.remove(cle)  // réinsère en fin -> la purge retire d'abord les plus anciens
            table[cle] = nrj.artiste to nrj.titre
        }
    }

    /** Nom affichable d'un identifiant NRJ connu, sinon null. */
    @Synchronized
    fun traduire(code: String): Pair<String, String>? = table[NrjAudio.cle(code.replace(" ", ""))]

    companion object { const val MAX = 200 }
}
