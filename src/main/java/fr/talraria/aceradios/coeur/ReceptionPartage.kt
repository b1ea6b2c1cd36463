package fr.talraria.aceradios.coeur

/**
 * Règles, pures, de la réception d'un partage depuis une autre app : quoi faire d'un partage
 * (sinon chaque repassage au premier plan rouvrirait la boîte de dialogue) et quand juger son contenu.
 * Un partage sans texte ni image lisible est annoncé comme vide.
 */
object ReceptionPartage {

    enum class Suite { IGNORER, LIRE }

    /**
     * Un partage n'est lu qu'à la première apparition de son intent : pas sur une recréation de
     * l'activité, jamais depuis l'historique, ni deux fois le même. Sinon chaque réouverture de
     * l'appli reproposerait la boîte de dialogue avec la dernière radio partagée.
     */
    fun suite(recreee: Boolean, depuisHistorique: Boolean, dejaTraitee: Boolean): Suite =
        if (recreee || depuisHistorique || dejaTraitee) Suite.IGNORER else Suite.LIRE

    /** Rien utilisable au retour d'extraction : pas de texte brut, pas d'image lisible. */
    fun vide(r: RecuPartage, imageLisible: Boolean): Boolean = r.brut.isBlank() && !imageLisible

    /** La boîte de dialogue mérite d'être montrée : lien reconnu, ou texte brut à rapporter. */
    fun boiteAffichable(r: ResultatPartage): Boolean = r.reconnu || r.brut.isNotBlank()

    const val MESSAGE_VIDE = "Partage reçu sans texte : rien à ajouter."
}
