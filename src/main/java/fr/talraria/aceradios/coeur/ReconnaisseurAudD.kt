/*
 * Adapts AudD to the Reconnaisseur interface by passing the clip bytes, file name and connection
 * settings to AudD.reconnaitre.
 */
package fr.talraria.aceradios.coeur

/** Backend AudD, empaqueté derrière [Reconnaisseur]. */
class ReconnaisseurAudD(
    private val cle: () -> String?,
    private val userAgent: String,
    private val url: String = "https://api.audd.io/",
    private val httpLocal: Boolean = false,
    private val transport: TransportAudD = TransportAudD.HTTP,
) : Reconnaisseur {
    override val nom = "AudD"

    override fun reconnaitre(
        extrait: ExtraitAudio, nomStation: String, stationId: String,
    ): ResultatAudD {
        // The key function is called on each recognition, so a key set later is picked up. With no
        // key, a non-definitive error with code 0 is returned.
        val clePresente = cle() ?: return ResultatAudD.Erreur(
            0, "Aucune clé AudD.", definitive = false,
        )
        return AudD.reconnaitre(
            clePresente, extrait.octets, extrait.nomFichier,
            nomStation, userAgent, url, httpLocal, transport,
        )
    }
}
