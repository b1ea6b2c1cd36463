package fr.talraria.aceradios.coeur.emissions

/**
 * Un épisode d'un dossier audio. [date] est l'heure de publication de l'épisode, [dureeS] sa durée en
 * secondes : `null` si elle manque. [type] est le type du média, `null` si absent. [image] est l'illustration
 * propre à l'épisode ; `null` si l'épisode n'en a pas, auquel cas on retombe sur l'image du dossier.
 * [chapitres] est le fichier de chapitres, s'il y en a un. [pubs] sont les plages de publicité de l'épisode.
 * [notes] sont les notes de l'épisode. [octets] est sa taille annoncée.
 */
data class Episode(
    val id: String,
    val titre: String,
    val date: Long?,
    val dureeS: Long?,
    val type: String?,
    val url: String,
    val image: String? = null,
    val chapitres: String? = null,
    val pubs: List<PlagePub> = emptyList(),
    val notes: String? = null,
    val octets: Long? = null,
    val copie: String? = null,
)
