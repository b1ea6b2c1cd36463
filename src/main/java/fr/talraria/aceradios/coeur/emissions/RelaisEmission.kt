package fr.talraria.aceradios.coeur.emissions

/** Logique pure du relais entre radios pour la fonction « Émissions » : choix de la
 *  station à écouter et ordre « en attendant » au passage au suivant. */
object RelaisEmission {
    /** Délai maximal d'attente avant de basculer même si le titre n'est pas fini. */
    const val ATTENTE_MAX_MS = 180_000L

    /**
     * Station à jouer pour un épisode, parmi les stations [disponible]s :
     *  1. la station de l'émission, si elle est une favorite ;
     *  2. sinon la première favorite, dans l'ordre de [favoris] ;
     *  3. sinon la station de l'émission telle quelle, puis la dernière radio
     *     écoutée, puis null.
     */
    fun station(
        stationEmission: String?,
        derniere: String?,
        favoris: List<String>,
        disponible: (String) -> Boolean,
    ): String? {
        // The emission's station is put first only when it is a favourite. Otherwise it is tried
        // after every favourite, with the last station after that. Repeated entries are harmless
        // because the search stops at the first available one.
        val candidats = buildList {
            if (stationEmission != null && stationEmission in favoris) add(stationEmission)
            addAll(favoris)
            addAll(listOfNotNull(stationEmission, derniere))
        }
        // Empty ids are skipped. For example, favoris [b, c] with a non-favourite emission a and b
        // unavailable gives c.
        return candidats.firstOrNull { it.isNotEmpty() && disponible(it) }
    }

    /**
     * Station pour « en attendant », parmi les stations [disponible]s :
     *  1. la station de l'émission, si elle est une favorite ;
     *  2. sinon la première favorite, dans l'ordre de [favoris] ;
     *  3. sinon la dernière radio écoutée.
     * Contrairement à [station], la station de l'émission n'est pas retenue si elle
     * n'est pas favorite. Renvoie null s'il n'y en a pas.
     */
    fun stationAttente(
        stationEmission: String?,
        favoris: List<String>,
        derniere: String?,
        disponible: (String) -> Boolean,
    ): String? {
        val candidats = buildList {
            if (stationEmission != null && stationEmission in favoris) add(stationEmission)
            addAll(favoris)
            addAll(listOfNotNull(derniere))
        }
        return candidats.firstOrNull { it.isNotEmpty() && disponible(it) }
    }

    /** Message discret joué sur la radio de remplacement avant l'épisode en attente. */
    fun message(nomRadio: String): String = "Plus d'épisode : $nomRadio en attendant"

    /** Prochaine radio suivie à enchaîner « en attendant », juste après [courante],
     *  ou null si aucune. */
    fun suivante(suivies: List<String>, courante: String?): String? =
        ordreSuivantes(suivies, courante).firstOrNull()

    /**
     * Ordre d'essai des radios suivies « en attendant » : [suivies] sans doublons,
     * en commençant juste après [courante] puis en bouclant depuis le début, sans
     * [courante] elle-même.
     */
    fun ordreSuivantes(suivies: List<String>, courante: String?): List<String> {
        val ordre = suivies.distinct()  // doublons écartés
        val i = ordre.indexOf(courante)
        // Rotation after courante: suivies [a, b, c, d] with courante c gives [d, a, b]. When
        // courante is null or not followed, the deduplicated list keeps its order.
        val depuis = if (i >= 0) ordre.drop(i + 1) + ordre.take(i) else ordre
        return depuis
            .filter { it != courante }
    }

    /**
     * Décide si on quitte le titre en cours pour passer à la radio de remplacement :
     * seulement quand [pret], et soit à la fin du titre, soit une fois le délai
     * maximal [ATTENTE_MAX_MS] écoulé.
     *
     * @param pret la radio de remplacement est prête.
     * @param depuisPretMs temps écoulé (ms) depuis le début de l'attente.
     * @param titreFini le titre en cours est arrivé à sa fin.
     */
    fun basculer(pret: Boolean, depuisPretMs: Long, titreFini: Boolean): Boolean =
        pret && (titreFini || depuisPretMs >= ATTENTE_MAX_MS)
}
