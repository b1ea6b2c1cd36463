package fr.talraria.aceradios.coeur.grilles

/** Une émission écoutée sur une station. */
data class EmissionEcoutee(
    val stationId: String,
    val debut: Long,
    val fin: Long,
    val titre: String,
    val animateur: String? = null,
    val image: String? = null,
    val lien: String? = null,
) {
    /** Libellé écran : « Titre · Animateur · 15 h – 17 h 30 ». */
    val libelle: String get() = AffichageGrille.libelle(Diffusion(debut, fin, titre, animateur, image, lien))
}
