package fr.talraria.aceradios.coeur

/**
 * Cible Wikimédia d'une radio.
 *
 * [qid] : l'entité déclarée ; [langue] / [titre] : une page dans un wikisite.
 * Chaque champ est facultatif.
 */
data class CibleWikimedia(
    val qid: String? = null,
    val langue: String? = null,
    val titre: String? = null,
)
