package fr.talraria.aceradios.coeur

/**
 * Logique pure du « titre coup de cœur ». Les élus sont des [TitreAime] ; l'état du
 * bouton est dérivé du titre courant (AIME seulement s'il correspond à un élu).
 */

object Coeur {
    /**
     * Le coup de cœur [a] correspond-il au (artiste, titre) donné ? Compare d'abord le champ `cle`,
     * puis se replie sur la correspondance artiste/titre.
     */
    fun meme(a: TitreAime, artiste: String, titre: String): Boolean =
        a.cle == Normalisation.cleAime(artiste, titre) ||
            Correspondance.correspond(a.artiste, a.titre, artiste, titre)

    /** État du bouton pour [t] face aux [aimes]. INCONNU si
     *  rien en cours, sinon AIME si [t] correspond à un élu, PAS_AIME sinon. */
    fun etat(t: Titre?, aimes: List<TitreAime>): EtatCoeur =
        if (t == null || t.titre.isBlank()) EtatCoeur.INCONNU else
            if (aimes.any { meme(it, t.artiste, t.titre) }) EtatCoeur.AIME else EtatCoeur.PAS_AIME

}
