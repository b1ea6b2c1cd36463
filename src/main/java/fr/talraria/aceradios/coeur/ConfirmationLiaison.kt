package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Confirmation « c’est bien MON compte ? » — pure (0 Android).
 *
 * Déjà relié → on le dit (et on ne REMPLACE pas le compte, pas d’écrasement
 * silencieux). Pas relié → aperçu : on montre le pseudo et QUI a demandé
 * le code avant de relier.
 */
internal object ConfirmationLiaison {
    const val CHEMIN = "/api/v1/liaison-apercu.php"

    const val DEJA_RELIE =
        "Ce téléphone est déjà relié à un compte : « Se déconnecter » d'abord."

    /** Refus si le téléphone est déjà relié, sinon demande d’aperçu. */
    fun demarche(dejaRelie: Boolean): DemarcheLiaison =
        if (dejaRelie) DemarcheLiaison.Refus(DEJA_RELIE)
        else DemarcheLiaison.DemanderApercu

    /** Corps JSON de l’aperçu. */
    fun corps(code: String): String = buildJsonObject { put("code", code) }.toString()

    /**
     * Issue selon le code HTTP :
     * - **401** → [IssueApercu.CodeInconnu] ;
     * - **2xx** → aperçu (pseudo obligatoire, pseudo et demandeur tronqués
     *   à 100 caractères) ;
     * - **429** → message de ralentissement ;
     * - le reste → le message tiré de [MessagesSite].
     */
    fun interpreter(r: ReponseHttp): IssueApercu {
        // Checked before the 2xx test so an unknown code gets its own outcome instead of a generic
        // failure carrying the site's message.
        if (r.code == 401) return IssueApercu.CodeInconnu
        if (r.code !in 200..299) {
            // A 429 gets a fixed slow-down message rather than whatever MessagesSite would return.
            return IssueApercu.Echec(
                if (r.code == 429) "Trop d'essais : réessayez dans quelques minutes."
                else MessagesSite.echec(r.code, r.corps).message
            )
        }
        val obj = analyser(r.corps).objet()
        // A missing or blank pseudo fails as unreadable, because the confirmation must name an
        // account.
        val pseudo = obj.texte("pseudo")?.takeIf { it.isNotBlank() }
            ?: return IssueApercu.Echec("Réponse illisible du site.")
        // A missing depuis becomes an empty string, which question() then shows as "un appareil".
        return IssueApercu.Apercu(
            ApercuLiaison(
                pseudo = pseudo.take(100),
                depuis = (obj.texte("depuis") ?: "").take(100),
                expire = obj.texte("expire")
            )
        )
    }

    /** La question « c’est bien mon compte ? », pseudo et demandeur NOMMÉS. */
    fun question(a: ApercuLiaison): String {
        val quelCompte = a.depuis.ifBlank { "un appareil" }
        return "Relier ce téléphone au compte « ${a.pseudo} » " +
            "(code demandé par « $quelCompte ») ?"
    }
}
