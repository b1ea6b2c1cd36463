package fr.talraria.aceradios.coeur

/** Recherche dans les reglages. */
object ReglagesRecherche {

    fun chercher(requete: String): List<CarteReglage> {
        val mots = Recherche.mots(requete)
        // A query with no words returns no settings rather than all of them.
        if (mots.isEmpty()) return emptyList()
        return CarteReglage.entries
            .filter { reglage ->
                val foin = chercherFoin(reglage)
                // Every word must appear somewhere in the title, keywords or section title, not
                // necessarily in the same field.
                mots.all { Recherche.contient(foin, it, false) }
            }
            // Les reglages dont le titre contient tous les mots passent en premier.
            .sortedBy { reglage ->
                if (mots.all { Recherche.normaliser(reglage.titre).contains(it) }) 0 else 1
            }
    }

    private fun chercherFoin(reglage: CarteReglage): String =
        Recherche.normaliser("${reglage.titre} ${reglage.motsCles} ${reglage.rubrique.titre}")
}
