package fr.talraria.aceradios.coeur

/**
 * Ce qu'on a trouvé pour un lien/morceau partagé.
 *
 * Deux formes d'identification : un [titre] reconnu, ou une [videoYouTube]. [brut] conserve le
 * lien laissé en repli ; [douteux] = identification peu fiable, que l'UI signale à l'utilisateur.
 */
data class ResultatPartage(
    val titre: Titre?,
    val videoYouTube: String?,
    val source: String,
    val brut: String = "",
    val douteux: Boolean = false,
    /** Le morceau a été reconnu par capture de la lecture plutôt que par un lien. */
    val capture: Boolean = false,
    /** Lien court à proposer sous le morceau reconnu. */
    val lienCourt: String? = null,
    /** Reconnaissance de faible confiance, à préciser à la main. */
    val faible: Boolean = false,
) {
    /**
     * Only a non-blank title counts as recognised; a result with just a YouTube video, or a blank
     * title, is not recognised.
     */
    val reconnu: Boolean get() = titre != null && titre.titre.isNotBlank()
}
