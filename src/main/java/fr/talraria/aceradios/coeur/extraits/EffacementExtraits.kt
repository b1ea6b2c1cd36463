package fr.talraria.aceradios.coeur.extraits

object EffacementExtraits {

    const val MORCEAU_MAX_S = 360L
    const val MARGE_S = 10L

    /** Extraits à effacer pour le titre identifié. */
    fun aEffacer(extraits: List<Extrait>, t: TitreIdentifie): List<Extrait> = when (t) {
        is TitreIdentifie.Code ->
            extraits.filter { it.famille == t.famille && it.code == t.code }
        is TitreIdentifie.Valide ->
            extraits.filter { it.id == t.id }
        is TitreIdentifie.Reconnu -> {
            // Sans début connu, on remonte d'une durée maximale de morceau avant la reconnaissance
            val debutMorceau = t.debutTitre ?: (t.reconnuLe - MORCEAU_MAX_S)
            // Ten-second margin before the track start; recognised at 1000 with no start gives
            // 1000 - 360 - 10 = 630.
            val bas = debutMorceau - MARGE_S
            // Keeps only uncoded extracts of this station starting within [bas, reconnuLe], both
            // ends inclusive.
            extraits.filter {
                it.code == null
                    && it.stationId == t.stationId
                    && it.debut >= bas
                    && it.debut <= t.reconnuLe
            }
        }
    }
}
