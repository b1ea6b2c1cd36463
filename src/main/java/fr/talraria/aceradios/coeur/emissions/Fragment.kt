package fr.talraria.aceradios.coeur.emissions

/** Un bout de texte d'un paragraphe ; [Lien] a une cible cliquable. */
sealed interface Fragment {
    /**
     * Plain text unless a flag marks it bold or italic.
     */
    data class Texte(val texte: String, val gras: Boolean = false, val italique: Boolean = false) : Fragment
    data class Lien(val texte: String, val adresse: String) : Fragment
}
