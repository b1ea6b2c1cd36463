package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.RadiosApp

/**
 * Lance des recherches « sur un passage » à la demande pour une station.
 *
 * Cet objet ne relit aucun flux : il relance la reconnaissance des derniers
 * extraits conservés pour la station et, lorsque le titre inconnu en cours est
 * celui de cette station et qu'il joue, demande sa reconnaissance immédiate.
 *
 * Un passage sans aucun extrait reste impossible à reconnaître : le message
 * rendu le dit explicitement.
 */
class ReconnaissancePassages internal constructor(private val app: RadiosApp) {

    /**
     * @param stationId la station visée (cf. [EtatLecture.codeInconnu]).
     * @param codes les codes acceptés pour les extraits et pour le titre en cours.
     * @return le message d'état à afficher.
     */
    suspend fun reconnaitre(stationId: String, codes: List<String>): String {
        // Keeps the last MAX_EXTRAITS matches in list order, so 8 matching extracts relaunch only
        // the last 5. An empty codes list matches nothing.
        val extraits = app.extraits.liste.value
            .filter { it.stationId == stationId && it.code in codes }
            .takeLast(MAX_EXTRAITS)

        for (extrait in extraits) app.reconnaissanceExtraits.reconnaitre(extrait)

        val enCours = EtatLecture.codeInconnu.value
        // The current title counts only if it belongs to this station, has an accepted code and is
        // playing. Otherwise no immediate recognition is requested.
        val titreEnCours = enCours != null
                && enCours.first == stationId && enCours.second in codes && EtatLecture.joue.value
        if (titreEnCours) EtatLecture.reconnaitreMaintenant.tryEmit(Unit)

        // The count is of extracts actually relaunched, so it never exceeds MAX_EXTRAITS.
        return message(extraits = extraits.size, enCours = titreEnCours)
    }

    companion object {
        /** Plafond : au plus ce nombre d'extraits voient leur reconnaissance relancée. */
        const val MAX_EXTRAITS = 5

        /**
         * La formulation du message d'état dépend de ce qui est effectivement lancé.
         */
        fun message(extraits: Int, enCours: Boolean): String = when {
            // The combined case must be tested first. The last branch is reached only when nothing
            // was launched.
            extraits > 0 && enCours ->
                "Recherche lancée sur $extraits extrait(s) et sur le titre en cours : " +
                    "voyez « Extraits à identifier » plus haut."
            extraits > 0 ->
                "Recherche lancée sur $extraits extrait(s) : les suggestions apparaissent " +
                    "dans « Extraits à identifier » plus haut."
            enCours -> "Recherche lancée sur le titre en cours."
            else ->
                "Aucun extrait gardé pour ces passages : le son passé ne peut pas être reconnu. " +
                    "Les prochains titres le seront pendant l'écoute."
        }
    }
}
