package fr.talraria.aceradios.coeur

import java.net.HttpURLConnection

/**
 * Logique pure de la déliaison d'un téléphone depuis l'application : selon le code de réponse
 * du site, la déliaison est considérée comme faite ou non.
 */
object Deliaison {

    /** Une déliaison confirmée côté site (2xx), ou une clé déjà refusée (401, 403). */
    fun revoque(code: Int): Boolean =
        code in 200..299 || code == HttpURLConnection.HTTP_UNAUTHORIZED ||
            code == HttpURLConnection.HTTP_FORBIDDEN

    /** Chemin de l'endpoint de déliaison sur le site. */
    const val CHEMIN = "/api/v1/delier.php"

    /**
     * Shown for 2xx and also for 401 or 403: a key the site already refuses counts as unlinked.
     */
    const val MESSAGE_REVOQUE = "Téléphone délié de votre compte."

    /**
     * Any other code, for example 404 or 500, ends here and asks the user to remove the device
     * from the site.
     */
    const val MESSAGE_NON_REVOQUE = "Le site n'a pas répondu : pensez à retirer cet " +
        "appareil depuis le site (Mon compte › Appareils et clés)."

    /** Message affiché selon que le site a confirmé la déliaison ou non. */
    fun message(code: Int): String =
        if (revoque(code)) MESSAGE_REVOQUE else MESSAGE_NON_REVOQUE

    /** Page du compte listant les appareils, à partir de l'adresse de base du site. */
    fun pageAppareils(base: String): String =
        base.trimEnd('/') + "/compte.php?onglet=appareils"
}
