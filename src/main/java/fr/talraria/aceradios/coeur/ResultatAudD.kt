package fr.talraria.aceradios.coeur

/** Ce qu'AudD peut dire d'un morceau écouté. */
sealed interface ResultatAudD {
    /** Morceau reconnu — `position` = position dans l'extrait, si connue. */
    data class Reconnu(val titre: Titre, val position: Int? = null) : ResultatAudD

    /** Écouté mais aucune correspondance au catalogue. */
    data object Inconnu : ResultatAudD

    /** Une pub connue du catalogue. */
    data class Publicite(val id: Long, val duree: Int, val position: Int) : ResultatAudD

    /** Échec de l'API : [definitive] → ne pas réessayer, sinon réessayable. */
    data class Erreur(val code: Int, val message: String, val definitive: Boolean) : ResultatAudD
}
