package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonObject

/**
 * Liaison d'appareils : l'appareil à enrôler demande au site un CODE COURT, valable
 * un temps limité, accompagné du lien d'enrôlement correspondant.
 */
object LiaisonAppareil {

    /** Chemin de l'endpoint du site « générer un code de liaison ». */
    const val CHEMIN = "/api/v1/liaison.php"

    /** Durée par défaut si le site ne la précise pas. */
    const val DUREE_DEFAUT_S = 5 * 60

    /** Décode la réponse du site : un code, sa durée de validité en secondes et son lien. */
    fun interpreter(r: ReponseHttp): IssueLiaison {
        // Any non-2xx status is an Echec; the body is read only on success.
        if (r.code !in 200..299) {
            return IssueLiaison.Echec(
                when {
                    // Checked before 429 and 404, so a refusal by SuiviRefuse wins even if it uses
                    // one of those statuses.
                    SuiviRefuse.est(r.code) ->
                    "Suivi d'un appareil à l'autre : non actif sur ce compte."
                    r.code == 429 -> "Trop de codes demandés : réessayez plus tard."
                    r.code == 404 -> "Le site ne propose pas encore la liaison d'appareils."
                    else -> MessagesSite.echec(r.code, r.corps).message
                }
            )
        }
        val o: JsonObject? = objet(analyser(r.corps))
        // Le code est gardé tel que reçu ; il doit seulement pouvoir être normalisé.
        val code = texte(o, "code")?.takeIf { ApiSite.normaliserCode(it) != null }
            ?: return IssueLiaison.Echec("Réponse illisible du site.")
        // Missing duration falls back to 300 s; values are clamped to 1..3600, so 7200 gives 3600
        // and 0 gives 1.
        val duree = (entier(o, "expire_dans") ?: DUREE_DEFAUT_S.toLong())
            .coerceIn(1, 3_600).toInt()
        // A received link is kept only if it parses as an enrolment link; otherwise one is built
        // from the normalised code.
        val lien = texte(o, "lien")?.takeIf { LienEnrolement.lire(it) != null }
            ?: "${LienEnrolement.SCHEMA}://${LienEnrolement.HOTE}?code=${ApiSite.normaliserCode(code)}"
        return IssueLiaison.Code(CodeLiaison(code, duree, lien))
    }

    /** Secondes restantes affichées à l'écran, déduites de l'instant d'obtention. */
    fun restant(c: CodeLiaison, obtenuMs: Long, maintenantMs: Long): Int =
        (c.expireDans - (maintenantMs - obtenuMs) / 1000).coerceAtLeast(0).toInt()

    /** « 4:50 » à partir de secondes ; « 0:09 » en deçà d'une minute. */
    fun compteARebours(secondes: Int): String = "%d:%02d".format(secondes / 60, secondes % 60)
}
