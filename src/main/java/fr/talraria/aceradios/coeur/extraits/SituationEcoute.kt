package fr.talraria.aceradios.coeur.extraits

/**
 * Instantané de l'écoute, poussé à l'automate [PriseExtraits] (couche pure, sans Android).
 *
 * @property stationId station en cours d'écoute, ou `null` si aucune.
 * @property cible      cible courante ([CibleExtrait.Code] = titre reconnu,
 *                      [CibleExtrait.SansTitre] = pas de titre) ; `null` si aucune.
 * @property enLecture  lecture réelle de la station.
 * @property pub        le flux correspond à une publicité (jamais de prise).
 * @property pcmS       quantité de PCM (secondes) déjà accumulée dans le buffer de prise.
 * @property titreReconnu un titre vient d'être reconnu ; sert à décider du sort d'un extrait
 *                      « inconnu » en attente quand la cible courante est absente.
 * @property codeCourant le code du morceau courant ; comparé au code visé par une capture en
 *                      attente pour détecter un changement de morceau.
 */
data class SituationEcoute(
    val stationId: String?,
    val cible: CibleExtrait?,
    val enLecture: Boolean,
    val pub: Boolean,
    val pcmS: Double,
    val titreReconnu: Boolean = false,
    val codeCourant: String? = null,
)
