package fr.talraria.aceradios.coeur

object ChoixParution {
    /**
     * Choisit une parution : de préférence officielle, avec le nombre de pistes le plus fréquent
     * (le plus grand en cas d'égalité), puis datée, la plus ancienne, puis par identifiant.
     */
    fun choisir(parutions: List<ParutionGroupe>): String? {
        if (parutions.isEmpty()) return null
        // Falls back to all releases when none is Official. The early return keeps max() off an
        // empty map.
        val candidates = parutions.filter { it.statut == "Official" }.ifEmpty { parutions }
        val comptes = candidates.groupingBy { it.pistes }.eachCount()
        val maxComptes = comptes.values.max()
        val pistesFrequentes = comptes.filterValues { count -> count == maxComptes }.keys
        // On a tie the larger track count wins, and a null count ranks below any known one. For
        // example, counts {10: 2, 12: 2} pick 12.
        val pistes = pistesFrequentes.maxByOrNull { it ?: -1 }
        return candidates
            .filter { it.pistes == pistes }
            .minWithOrNull(compareBy<ParutionGroupe>({ it.date.isNullOrEmpty() }, { it.date ?: "" }, { it.id }))
            ?.id
    }
}
