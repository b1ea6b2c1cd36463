package fr.talraria.aceradios.coeur.emissions

object DecisionTuile {

    /**
     * Les chiffres de la tuile : épisodes connus des entrées, écoutés,
     * dépassés par le curseur, et suivis sans entrée.
     */
    fun bilan(suivis: Int, entrees: List<EntreeDernierParu>): BilanTuile {
        // Each episode is paired with its entry's suivi, so an entry without episodes adds no
        // pair, and episodes counts every pair.
        val paires = entrees.flatMap { entree -> entree.episodes.map { entree.suivi to it } }
        val ecoutes = paires.count { (suivi, episode) -> suivi.estEcoute(episode) }
        // Un épisode écouté n'est pas compté une seconde fois comme dépassé.
        val depasses = paires.count { (suivi, episode) -> !suivi.estEcoute(episode) && suivi.estDepasse(episode) }
        // These are followed items with no entry; the vigilance clause in ligne prints them only
        // when the count is positive.
        val inconnues = suivis - entrees.size
        val avecCopies = entrees.count { it.episodes.isNotEmpty() }
        return BilanTuile(suivis, inconnues, avecCopies, paires.size, ecoutes, depasses)
    }

    /**
     * Libellé de la ligne de diagnostic : convertit les chiffres de
     * [BilanTuile] en phrase. Quand [neuf] ou [dernier] manque, la phrase
     * dit pourquoi d'après le bilan.
     */
    fun ligne(
        b: BilanTuile,
        reprise: String?,
        neuf: String?,
        dernier: String?,
        radio: String?,
        choix: LancementTuile,
    ): String {
        val copies = b.avecCopies
        val episodes = b.episodes
        val ecoutes = b.ecoutes
        val depasses = b.depassesParCurseur
        val inconnues = b.inconnues
        val lecture = """$copies avec copies ($episodes épisodes, $ecoutes écoutés, $depasses dépassés par curseur)"""
        val vigilance = if (inconnues > 0) """, $inconnues inconnues du catalogue""" else ""
        // A missing dernier is explained from the bilan: either there are no copies at all, or
        // every episode was listened to or passed by the cursor.
        val dernierTexte = dernier
            ?: if (copies == 0) {
                """aucun (aucune copie d'épisodes connue)"""
            } else {
                """aucun (tous écoutés ou dépassés : $ecoutes écoutés, $depasses dépassés par curseur)"""
            }
        val neufTexte = neuf
            ?: if (copies == 0) {
                """aucun (aucune copie)"""
            } else {
                """aucun (rien de neuf selon le mode de suivi)"""
            }
        return """${b.suivis} suivis$vigilance, $lecture ; """ +
            """reprise: ${reprise ?: "aucune"} ; neuf: $neufTexte ; dernier: $dernierTexte ; """ +
            """radio: ${radio ?: "aucune"} → $choix"""
    }
}
