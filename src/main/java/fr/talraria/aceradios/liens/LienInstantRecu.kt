package fr.talraria.aceradios.liens

import android.net.Uri
import fr.talraria.aceradios.coeur.emissions.InstantPartage
import fr.talraria.aceradios.coeur.emissions.LienInstant

/**
 * Reconnaît un lien « instant » reçu :
 *  - personnalisé « acewebradio://instant?... »,
 *  - ou HTTPS « https://HOTE_SITE/instant?... ».
 */
object LienInstantRecu {

    /**
     * Only the host is kept, so HTTPS links are matched on host alone, whatever the port or path
     * before "/instant".
     */
    private val HOTE_SITE = Uri.parse("https://ondes.example").host

    /** L'instant porté par l'adresse donnée, ou null si ce n'est pas un lien « instant »/valide. */
    fun lire(uri: Uri): LienInstant? {
        val parEdiHypermediaLeger = uri.scheme == "acewebradio" && uri.host == "instant"
        // trimEnd('/') accepts both "/instant" and "/instant/" as the path.
        val parHttps = uri.scheme == "https" && uri.host == HOTE_SITE &&
            uri.path?.trimEnd('/') == "/instant"
        if (!parEdiHypermediaLeger && !parHttps) return null
        // Each parameter name maps to its first value; a name with no value gives an empty string
        // rather than null.
        val parametres = uri.queryParameterNames
            .associateWith { uri.getQueryParameter(it).orEmpty() }
        return InstantPartage.lireLien(parametres)
    }

    /** L'adresse web de la page du site pour ce même instant. */
    fun pageDuSite(l: LienInstant): String =
        InstantPartage.faireLien("https://ondes.example", l.cle, l.tMs, l.exact, l.fichierMs, l.annonceeMs)
}
