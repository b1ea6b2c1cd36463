package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Enrôlement par code. On construit le corps JSON et on interprète la réponse ;
 * l'E/S se fait ailleurs. Frère de [EnrolementCompte].
 */
object EnrolementCode {

    fun corps(code: String, nom: String, version: String): String = buildJsonObject {
        put("code", code)
        put("nom", nom)
        put("plateforme", "android")
        put("version", version)
    }.toString()

    /**
     * A 2xx whose body ApiSite.enrolement cannot read goes to MessagesSite.echec with status 0,
     * not the 2xx code.
     */
    fun interpreter(reponse: ReponseHttp): IssueEnrolementCode =
        (if (reponse.code in 200..299) ApiSite.enrolement(reponse.corps) else null)?.let(IssueEnrolementCode::Reussi)
            ?: MessagesSite.echec(if (reponse.code in 200..299) 0 else reponse.code, reponse.corps)
}
