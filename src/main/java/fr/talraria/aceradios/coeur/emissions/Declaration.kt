package fr.talraria.aceradios.coeur.emissions

/**
 * Une déclaration : une période donnée comme publicité, ou comme contenu,
 * telle que le serveur la renvoie. [debutMs] et [finMs] sont en
 * millisecondes depuis le début du fichier ; seules les déclarations
 * [confirmee] sont retenues par le lecteur.
 */
data class Declaration(
    val pub: Boolean,
    val debutMs: Long,
    val finMs: Long,
    val appareils: Int,
    val confirmee: Boolean,
)
