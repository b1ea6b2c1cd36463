package fr.talraria.aceradios.coeur

/**
 * Reconnaisseur audio interchangeable : la base communautaire ac-é
 * ([ReconnaisseurBaseAce], empreintes dérivées de l'audio décodé) ou AudD
 * ([ReconnaisseurAudD], octets du clip). Même entrée, même sortie [ResultatAudD].
 */
interface Reconnaisseur {
    val nom: String
    /**
     * Both implementations return a missing key or missing decoded audio as a ResultatAudD.Erreur
     * result.
     */
    fun reconnaitre(extrait: ExtraitAudio, nomStation: String, stationId: String): ResultatAudD
}
