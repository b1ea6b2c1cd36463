package fr.talraria.aceradios.coeur

/** Le résultat d'un envoi d'apprentissage, en trois déclinaisons : fait, refusé ou à réessayer. */
sealed interface ResultatApprentissage {
    /**
     * L'apprentissage est parti. [enregistre] dit s'il a été enregistré, [raison] le motif éventuel.
     */
    data class Fait(val enregistre: Boolean, val raison: String?) : ResultatApprentissage

    /** L'apprentissage a été refusé ; [erreur] en donne le motif. */
    data class Refuse(val erreur: String) : ResultatApprentissage

    /** L'apprentissage n'est pas parti mais peut être retenté plus tard ; [code] est le statut. */
    data class AReessayer(val code: Int) : ResultatApprentissage
}
