package fr.talraria.aceradios.coeur

import java.net.URLEncoder

/**
 * Les liens profonds vers les pages du site : personne, label et album s'ouvrent
 * dans le navigateur sur la page web correspondante.
 */
object LiensSite {

    const val SITE = "https://radio.example/"

    /** Rôles que la page personne du site accepte (personne.php). */
    val ROLES = listOf("interprete", "auteur", "compositeur", "parolier", "producteur")

    /** Construit un lien du site : paramètres vides ignorés, valeurs encodées. */
    private fun requete(vararg p: Pair<String, String?>): String =
        p.filter { !it.second.isNullOrBlank() }
            .joinToString("&") { (k, v) ->
                "$k=" + URLEncoder.encode(v!!.trim().take(200), Charsets.UTF_8)
            }

    /**
     * Discographie d'une personne. Le rôle, s'il est connu et accepté, est passé en plus.
     * Mbid absent → pas de lien.
     */
    fun personne(p: Personne, role: String? = null): String? {
        val mbid = p.mbid ?: return null
        // Only one trailing "s" is removed: "compositeurs" becomes "compositeur". A role outside
        // ROLES is dropped, but the link is still built.
        val role = role
            ?.removeSuffix("s") // rôle au pluriel ramené au singulier
            ?.takeIf { it in ROLES }
        // Null or blank values, such as the role, are left out. Each value is trimmed and cut to
        // 200 characters before encoding.
        return SITE + "personne.php?" +
            requete("mbid" to mbid, "nom" to p.nom, "role" to role)
    }

    /** Exploration d'un label. */
    fun label(mbid: String, nom: String?): String =
        SITE + "label.php?" + requete("mbid" to mbid, "nom" to nom)

    /** Album complet sur le site. Clé obligatoire : le mbid du release-group. */
    fun album(mbidReleaseGroup: String, titre: String?): String =
        SITE + "album.php?" + requete("rg" to mbidReleaseGroup, "titre" to titre)
}
