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
        // Blanking these fields means a change to dateFin, position, marqueurs, note or duree
        // alone never makes two snapshots differ.
        fun sansPosition(it: SuiviEmission) = it.copy(
            dateFin = null, position = null, marqueurs = emptyMap(), note = null, duree = 0,
        )
        // List equality depends on order, so reordered suivis or file count as a real change.
        return suivis.map(::sansPosition) == autre.suivis.map(::sansPosition) &&
            file == autre.file &&
            reportes == autre.reportes
    }
}
