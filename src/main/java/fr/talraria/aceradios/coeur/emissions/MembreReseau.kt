package fr.talraria.aceradios.coeur.emissions

/** Une émission du réseau. */
data class MembreReseau(
    /** Titre de l'émission au réseau. */
    val titre: String,

    /** Adresse de son flux, ou null quand elle est inconnue. */
    val flux: String?,

    /** Identifiant de l'émission, quand il est connu. */
    val guid: String?,

    /** Vrai pour une émission musicale, faux pour un podcast. */
    val musique: Boolean,
) {
    /** Une émission sans adresse de flux ne peut pas être suivie. */
    val suivable: Boolean get() = flux != null

    /**
     * Libellé présenté pour l'émission : « adresse inconnue » sans flux, sinon « Musique » ou
     * « Podcast » selon [musique].
     */
    val libelle: String
        get() = when {
            // Tested before musique so a musical emission without a feed still reads "adresse
            // inconnue", matching suivable being false.
            flux == null -> "adresse inconnue"
            // Only reached when flux is set.
            musique -> "Musique"
            else -> "Podcast"
        }
}
