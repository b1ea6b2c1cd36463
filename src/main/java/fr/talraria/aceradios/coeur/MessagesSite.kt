/*
 * Builds an enrolment failure from the site's HTTP status and body, preferring any message parsed
 * from the body over a fixed text per status.
 */
package fr.talraria.aceradios.coeur

/**
 * Code + message lisible pour un [IssueEnrolementCode.Echec], à partir de la réponse du site.
 */
object MessagesSite {
    fun echec(code: Int, corps: String): IssueEnrolementCode.Echec {
        val e = ApiSite.erreur(corps)
        val detail = e?.message ?: when (code) {
            401 -> "Appareil inconnu du site."
            403 -> "Appareil révoqué ou droit manquant."
            404 -> "Service absent du site (pas encore installé ?)."
            409 -> "Code déjà utilisé."
            429 -> "Trop de requêtes, réessayez plus tard."
            503 -> "Service momentanément indisponible."
            0 -> "Site injoignable."
            else -> "Le site répond $code."
        }
        // A parsed error code is appended in parentheses; with nothing parsed, status 409 gives
        // only "Code déjà utilisé.".
        val suffixe = e?.code?.let { " ($it)" } ?: ""
        return IssueEnrolementCode.Echec(code, "$detail$suffixe")
    }
}
