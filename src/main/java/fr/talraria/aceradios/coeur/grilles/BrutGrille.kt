package fr.talraria.aceradios.coeur.grilles

/**
 * Une émission telle que fournie par l'extracteur, chaque champ pouvant manquer.
 */
data class BrutGrille(
    val debut: Long?,
    val fin: Long?,
    val titre: String?,
    val animateur: String?,
    val image: String?,
    val lien: String?,
)
