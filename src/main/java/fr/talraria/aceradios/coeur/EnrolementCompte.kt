package fr.talraria.aceradios.coeur

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Enrôlement par compte (pseudo + mot de passe). On construit le corps JSON et on lit
 * la réponse ; l'E/S se fait via la fonction `envoyer` fournie par l'appelant.
 *
 * Contrat v1 du site (`enroler-compte.php`) :
 *   { pseudo, mot_de_passe } → 200 { jeton, appareil:{id,nom}, droits[] }
 *                            | 401 / 403 / 429 { reessayer_dans }
 */
object EnrolementCompte {
    const val CHEMIN = "/api/v1/enroler-compte.php"

    fun corps(pseudo: String, motDePasse: String, nom: String, version: String): String =
        buildJsonObject {
            put("pseudo", pseudo)
            put("mot_de_passe", motDePasse)
            put("nom", nom)
            put("plateforme", "android")
            put("version", version)
        }.toString()

    fun interpreter(reponse: ReponseHttp): IssueEnrolement {
        // Parsed once up front. It is only used for the 403 case and the final fallback message.
        val erreurSite = ApiSite.erreur(reponse.corps)
        return when {
            // A 2xx with an unreadable body is still a failure, and it keeps the real status code.
            reponse.code in 200..299 ->
                lire(reponse.corps)?.let { IssueEnrolement.Reussi(it) }
                    ?: IssueEnrolement.Echec(reponse.code, "Réponse du site illisible.")
            reponse.code == 401 -> IssueEnrolement.IdentifiantsInvalides
            // Must stay before the plain 403 branch, or `https_requis` would be reported as an
            // unauthorised account.
            reponse.code == 403 && erreurSite?.code == "https_requis" -> IssueEnrolement.HttpsRequis
            reponse.code == 403 -> IssueEnrolement.CompteNonAutorise
            // The Retry-After header wins over the body's `reessayer_dans`. Both may be missing,
            // giving a null delay.
            reponse.code == 429 -> IssueEnrolement.TropDeRequetes(
                reponse.retryAfter
                    ?: analyser(reponse.corps).objet().entier("reessayer_dans"),
            )
            reponse.code == 0 -> IssueEnrolement.Echec(0, "Site injoignable.")
            reponse.code == 404 -> IssueEnrolement.Echec(
                404,
                "Enrôlement par compte absent du site (pas encore installé ?).",
            )
            else -> IssueEnrolement.Echec(
                reponse.code,
                erreurSite?.message ?: "Le site répond ${reponse.code}.",
            )
        }
    }

    fun lire(texte: String): ApiSite.Enrolement? {
        val racine = analyser(texte).objet() ?: return null
        // Jeton opaque ; un jeton au format inattendu ne s'enregistre pas.
        val jeton = racine.texte("jeton")?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{20,200}$")) }
            ?: return null
        val appareil = racine["appareil"].objet()
        // The id comes from the nested `appareil` object, else a top-level numeric `appareil`,
        // else 0.
        val id = appareil?.entier("id") ?: racine.entier("appareil") ?: 0L
        val nom = appareil?.texte("nom") ?: racine.texte("nom")
        // Les droits peuvent être à plat (`droits`) ou nichés sous `appareil` — on lit les deux.
        val droits = (appareil?.get("droits")?.liste() ?: racine["droits"].liste()).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.content }
        return ApiSite.Enrolement(id, jeton, nom, droits)
    }

    /**
     * Ajout d'un appareil à l'aide du mot de passe du compte. La réponse remonte comme un
     * [IssueEnrolement] ; la saisie vide est refusée SANS requête réseau
     * ([IssueEnrolement.Echec] 0, message clair).
     */
    fun enroler(
        base: String,
        pseudo: String,
        motDePasse: String,
        nom: String,
        version: String,
        envoyer: (url: String, corps: String) -> ReponseHttp,
    ): IssueEnrolement {
        // The pseudo is checked blank and then trimmed, but the password is sent untouched, so a
        // whitespace-only password still makes a request.
        if (pseudo.isBlank() || motDePasse.isEmpty()) {
            return IssueEnrolement.Echec(0, "Saisissez le pseudo et le mot de passe.")
        }
        return interpreter(envoyer(base + CHEMIN, corps(pseudo.trim(), motDePasse, nom, version)))
    }

    /** Durée d'attente en clair (« 14 min », « 1 h 20 »). */
    fun delai(secondes: Long): String {
        // Zero or negative input shows "1 s".
        val total = secondes.coerceAtLeast(1)
        return when {
            total < 60 -> "$total s"
            // Minutes round up (61 s gives "2 min"). From one hour on, minutes are truncated: 4800
            // s gives "1 h 20".
            total < 3600 -> "${(total + 59) / 60} min"
            else -> "${total / 3600} h %02d".format(total % 3600 / 60)
        }
    }
}
