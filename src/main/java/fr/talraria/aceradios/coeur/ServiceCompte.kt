package fr.talraria.aceradios.coeur

/**
 * Services de reconnaissance servis par le proxy acé : AudD, AcoustID, Discogs.
 *
 *  - [chemin] est le point d'appel du service sur le proxy ;
 *  - [droits] sont les codes de droits associés au service ;
 *  - [droit] est le libellé du droit dont dépend le service.
 */
enum class ServiceCompte(
    val code: String,
    val chemin: String,
    val droits: List<String>,
    val libelle: String,
    val nom: String,
    val feminin: Boolean,
    val droit: String,
) {
    /**
     * feminin follows the gender of nom: "clé" is feminine, "jeton" is not.
     */
    AUDD("audd", "/api/v1/audd.php", listOf("audd"), "AudD", "clé AudD", true, "AudD"),
    ACOUSTID("acoustid", "/api/v1/acoustid.php", listOf("acoustid", "audd"), "AcoustID", "clé AcoustID", true, "AcoustID"),
    /**
     * Discogs reuses AcoustID's rights list and droit label, so the same right gates both.
     */
    DISCOGS("discogs", "/api/v1/discogs.php", listOf("acoustid", "audd"), "Discogs", "jeton Discogs", false, "AcoustID"),
}
