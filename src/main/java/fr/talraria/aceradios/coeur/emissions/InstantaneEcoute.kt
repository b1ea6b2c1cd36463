package fr.talraria.aceradios.coeur.emissions

/** Instantané sérialisable de la bibliothèque. */
data class InstantaneEcoute(
    val suivis: List<SuiviEmission>,
    val file: List<EntreeFile>,
    val reportes: List<EpisodeReporte>,
    val derniere: DerniereEcouteEmission?,
        val historique: List<EpisodeEcoute>,
    ) {
    /**
     * Vrai quand seule la position a bougé : les suivis, hors champs de
     * position, la file et les reportés sont identiques. La dernière écoute
     * et l'historique ne sont pas comparés.
     */
    fun memeEtatQue(autre: InstantaneEcoute): Boolean {
        // Blanking these fields means a change to enCours, positionMs, positionsParCle, enCoursCle
        // or enCoursDureeMs alone never makes two snapshots differ.
        fun sansPosition(it: SuiviEmission) = it.copy(
            enCours = null, positionMs = 0L, positionsParCle = emptyMap(), enCoursCle = null, enCoursDureeMs = 0L,
        )
        // List equality depends on order, so reordered suivis or file count as a real change.
        return suivis.map(::sansPosition) == autre.suivis.map(::sansPosition) &&
            file == autre.file &&
            reportes == autre.reportes
    }
}
