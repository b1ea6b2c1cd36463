package fr.talraria.aceradios.coeur.emissions

/** Les boutons de la notification pendant un épisode. */
object CommandesNotification {
    /**
     * Un bouton de pub d'abord : réécouter (et « pas une pub » hors générique) pendant une pub
     * condensée, passer une pub proposée, sinon la signaler ; puis avancer, et l'émission suivante
     * quand elle est proposée.
     */
    fun pourEpisode(pub: Boolean, suivante: Boolean, condensee: Boolean, horsGenerique: Boolean): List<CommandeEpisode> =
        buildList {
            when {
                condensee -> {
                    add(CommandeEpisode.REECOUTER_PUB)
                    if (horsGenerique) add(CommandeEpisode.PAS_UNE_PUB)
                }
                pub -> add(CommandeEpisode.PASSER_PUB)
                else -> add(CommandeEpisode.SIGNALER_PUB)
            }
            add(CommandeEpisode.AVANCER_30)
            if (suivante) add(CommandeEpisode.EMISSION_SUIVANTE)
        }
}
