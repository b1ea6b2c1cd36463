package fr.talraria.aceradios.coeur

/**
 * Backend base communautaire : poste les empreintes dérivées de l'audio décodé
 * à `reconnaitre.php`, puis lit la réponse via [BaseAce].
 *
 * [poster] est fourni par la plateforme : (chemin, corps) → (code HTTP, corps).
 */
class ReconnaisseurBaseAce(
    private val poster: (chemin: String, corps: String) -> Pair<Int, String?>,
) : Reconnaisseur {
    override val nom = "base acé"

    override fun reconnaitre(
        extrait: ExtraitAudio, nomStation: String, stationId: String,
    ): ResultatAudD {
        // No decoded audio gives an error with cle = false, so it is never reported as a missing
        // key.
        val empreintes = extrait.empreintes
            ?: return ResultatAudD.Erreur(0, "Audio décodé indisponible.", definitive = false)
        // Pas assez pour un ancrage exploitable : inutile d'interroger.
        if (empreintes.size < 20) return ResultatAudD.Inconnu
        // The code and body go unchanged to BaseAce.lireReconnaitre, which decides success,
        // unknown or error.
        val (code, corps) = poster(
            "/api/v1/reconnaitre.php",
            BaseAce.corpsReconnaitre(empreintes, extrait.dureeS, stationId),
        )
        return BaseAce.lireReconnaitre(code, corps.orEmpty(), nomStation)
    }
}
