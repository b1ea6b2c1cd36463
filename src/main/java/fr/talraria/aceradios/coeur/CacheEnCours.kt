package fr.talraria.aceradios.coeur

/**
 * Quoi redemander, et quand : chaque identifiant au plus une fois toutes les 30 s,
 * et pas tant que la réponse gardée vaut encore (jusqu'à 8 s après sa fin, en
 * secondes). [tous] livre les réponses gardées.
 */
public class CacheEnCours {
    /**
     * Time in ms of the last request per id, or a later time pushed forward by patienter.
     */
    private val demandes: MutableMap<String, Long> = LinkedHashMap()
    private val valeurs: MutableMap<String, EnCoursSite> = LinkedHashMap()

    @Synchronized public fun aDemander(ids: List<String>, maintenantMs: Long): List<String> =
        ids.distinct().filter { id ->
            // Moitié de Long.MIN_VALUE : l'ajout du délai ne déborde pas.
            val etaitLa = demandes[id] ?: (Long.MIN_VALUE / 2)
            // Asked at 10 000 ms, the id can be asked again from 40 000 ms.
            if (etaitLa + 30_000L <= maintenantMs) {
                val fin = valeurs[id]?.fin // secondes
                // fin is in seconds: a fin of 100 keeps the id quiet until 108 000 ms.
                !(fin != null && (fin + 8) * 1000 > maintenantMs)
            } else {
                false
            }
        }

    @Synchronized public fun noter(ids: List<String>, reponse: Map<String, EnCoursSite>, maintenantMs: Long) {
        for (id in ids) {
            demandes[id] = maintenantMs
            // An id that was asked for but is absent from the reply loses its old value.
            valeurs.remove(id)
        }
        // Jamais plus que ce qui a été demandé.
        valeurs.putAll(reponse.filterKeys { it in ids })
    }

    @Synchronized public fun patienter(ids: List<String>, maintenantMs: Long, secondes: Long) {
        // The 30 s are taken off so the usual 30 s gap ends just after the wait. A value of 5 s is
        // raised to 30, giving now + 30 s.
        val jusque = maintenantMs + secondes.coerceIn(30L, 600L) * 1000 - 30_000L
        // maxOf never shortens a later wait already recorded.
        for (id in ids) demandes[id] = maxOf(demandes[id] ?: (Long.MIN_VALUE / 2), jusque)
    }

    @Synchronized public fun tous(): Map<String, EnCoursSite> = valeurs.toMap()
}
