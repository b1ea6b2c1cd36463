package fr.talraria.aceradios.coeur

/**
 * Les stations proposées quand l'écran reste vide, entrelacées par groupe : un tour prend la
 * première station de chaque groupe, le suivant la deuxième, et ainsi de suite.
 */
object StationsDeDepart {

    /** Combien de stations d'accueil, au plus. */
    const val NOMBRE = 24

    /**
     * À présenter, il faut mieux qu'être jouable : ni muette, ni signalée muette, ni communautaire,
     * et avec un logo.
     */
    private fun proposable(s: Station) = s.disponible && !s.muette && !s.signaleeMuette &&
        !s.communautaire && !s.logo.isNullOrBlank()

    fun choisir(c: Catalogue, max: Int = NOMBRE): List<Station> {
        val parGroupe = c.stations.filter(::proposable).groupBy { it.groupe }
        // Catalogue group order comes first, then groups found only among stations. Groups with no
        // proposable station drop out, so getValue below never fails.
        val ordonne = (c.groupes.keys + parGroupe.keys).distinct().filter { it in parGroupe }
        val files = ordonne.map { parGroupe.getValue(it) }
        return buildList {
            var rang = 0
            // Stops at max or once every queue is shorter than the rank. Example: groups of 3, 1
            // and 2 stations give A1 B1 C1 A2 C2 A3.
            while (size < max && files.any { rang < it.size }) {
                for (file in files) {
                    if (size < max && rang < file.size) add(file[rang])
                }
                rang++
            }
        }
    }

    /**
     * La recherche, par [Recherche.correspond], classée par [rang] puis dans l'ordre du catalogue.
     * Trop courte pour une vraie recherche (moins de deux caractères hors espaces), l'accueil
     * reprend sa place plutôt que l'écran se vide.
     */
    fun chercher(c: Catalogue, recherche: String, max: Int = NOMBRE): List<Station> {
        // The length is measured after cle normalisation, with spaces removed.
        if (ClassementStations.cle(recherche).replace(" ", "").length < 2) return choisir(c, max)
        return c.stations
            .filter { it.disponible && !it.muette && Recherche.correspond(it, c.libelleGroupe(it.groupe), recherche) }
            .withIndex()
            .sortedWith(compareBy({ (_, s) -> rang(s, recherche) }, { (rang, _) -> rang }))
            .map { (_, s) -> s }
            .take(max)
    }

    /** Le rang de [ClassementStations], un rang nul passant en dernier. */
    private fun rang(s: Station, recherche: String): Int {
        val r = ClassementStations.rang(s.nom, recherche, s.resume)
        // A zero rank becomes 8, so it sorts after any rank below 8. Ties keep catalogue order
        // through the index.
        return if (r == 0) 8 else r
    }

    /**
     * Ce qui entre aux favoris : les stations choisies, sans doublon, pas encore favorites et
     * présentes au catalogue. On ajoute, on ne remplace jamais ; l'ordre gardé est celui du choix.
     */
    fun aAjouterAuxFavoris(c: Catalogue?, choisies: List<String>, favoris: Set<String>): List<String> =
        choisies.distinct().filter { it !in favoris && c?.station(it) != null }
}
