package fr.talraria.aceradios.coeur.emissions

/** Les textes de l'écran des pubs d'un épisode. */
object SectionsPubs {
    /** « Pub 12:30 – 13:45 (notes) ». */
    fun resume(p: PlagePub): String =
        "Pub ${FicheEmission.position(p.debutMs)} – ${FicheEmission.position(p.finMs)} (${p.source.code})"

    /** Le retour d'une contestation, selon ce que le serveur en a fait. */
    fun messageContestation(r: ResultatSignalement?): String = when (r) {
        null, ResultatSignalement.LOCAL -> "Noté sur ce téléphone : ce passage ne sera plus traité comme une pub."
        ResultatSignalement.RECU -> "Contestation envoyée : elle sera retenue quand un second appareil la confirmera."
        ResultatSignalement.CONFIRME -> "Contestation envoyée et confirmée."
        ResultatSignalement.NON_ENROLE -> "Noté sur ce téléphone. Pour prévenir le serveur, enrôlez d'abord cet appareil (Réglages)."
        ResultatSignalement.ECHEC -> "Noté sur ce téléphone ; le serveur n'a pas pu être prévenu."
        ResultatSignalement.REFUSE -> "Le serveur a refusé la contestation : elle reste sur ce téléphone."
    }
}
