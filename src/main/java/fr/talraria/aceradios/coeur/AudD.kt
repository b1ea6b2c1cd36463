package fr.talraria.aceradios.coeur

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Dialogue avec l'API AudD : construction du corps multipart et lecture de
 * la réponse.
 *
 * L'extrait audio est envoyé en multipart, et la clé API passe dans un champ
 * du corps, jamais dans l'URL.
 *
 * Les erreurs portent un code : les codes définitifs (clé invalide, limite
 * atteinte) ne se résolvent pas en réessayant, les autres sont transitoires.
 */
object AudD {

    /** Borne dure de l'extrait. */
    const val CAPACITE_MAX = 10 * 1024 * 1024

    const val URL = "https://api.audd.io/"

    /** Codes AudD définitifs : inutile de réessayer. */
    private val DEFINITIFS = setOf(900, 901, 902)

    /**
     * Interprète la réponse brute d'AudD. Le titre repasse par [Nettoyage] ;
     * la jaquette est prise dans les URL Apple Music ; la position de lecture
     * arrive en « minutes:secondes » et devient des secondes.
     */
    fun lire(texte: String, nomStation: String): ResultatAudD {
        // An unparseable body gives code 0 and is not definitive, so the caller may retry.
        val racine = analyser(texte).objet()
            ?: return ResultatAudD.Erreur(0, "Réponse d'AudD illisible.", false)
        if (racine.texte("status") == "error") {
            val erreur = racine["error"].objet()
            // A missing error_code is treated as 0, which is never definitive.
            val code = erreur.entier("error_code")?.toInt() ?: 0
            // 300 : extrait trop court ; seuls les codes de DEFINITIFS sont définitifs.
            val message = when (code) {
                900 -> "Clé d'API AudD invalide."
                901, 902 -> "Limite d'identifications AudD atteinte."
                300 -> "Extrait trop court ou illisible."
                else -> Nettoyage.texte(erreur.texte("error_message")).ifEmpty { "Erreur AudD $code." }
            }
            // Only 900, 901 and 902 are definitive; 300 gets its own message but stays transient.
            return ResultatAudD.Erreur(code, message, DEFINITIFS.contains(code))
        }
        // result vaut null : rien n'a été reconnu.
        val resultat = racine["result"].objet() ?: return ResultatAudD.Inconnu
        val artwork = resultat["apple_music"].objet()?.get("artwork").objet()
        // Jaquette Apple Music demandée en 600x600.
        val jaquette = artwork.texte("url")
            ?.replace("{w}x{h}", "600x600")
            ?.let(::urlHttpsSure)
        // If Nettoyage.titre gives null, the result is "nothing recognized", not an error.
        val titre = Nettoyage.titre(
            resultat.texte("artist"),
            resultat.texte("title"),
            nomStation,
            pochette = jaquette,
        ) ?: return ResultatAudD.Inconnu
        // For example, "2:05" gives 125 and "1:75" gives 135. "1:5" or "0:01:02" gives null
        // because the pattern is anchored.
        val secondes = resultat.texte("timecode")
            ?.let { Regex("^(\\d{1,3}):(\\d{2})$").find(it) }
            ?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }
        return ResultatAudD.Reconnu(titre, secondes)
    }

    /**
     * Procédure complète : vérifie l'adresse et la taille de l'extrait, envoie
     * le corps multipart puis interprète la réponse.
     */
    fun reconnaitre(
        cle: String,
        extrait: ByteArray,
        nomFichier: String,
        nomStation: String,
        userAgent: String,
        url: String = URL,
        // Autorise une adresse locale « http://127.0.0.1: » ; toute autre adresse
        // « http:// » reste refusée.
        httpLocal: Boolean = false,
        transport: TransportAudD = TransportAudD.HTTP,
    ): ResultatAudD {
        // A refused address is definitive, since retrying with the same URL cannot succeed.
        if (!url.startsWith("https://") && !(httpLocal && url.startsWith("http://127.0.0.1:"))) {
            return ResultatAudD.Erreur(0, "Adresse AudD refusée.", true)
        }
        // This is not definitive, because a later extract may be within 1 to 10 MiB.
        if (extrait.isEmpty() || extrait.size > CAPACITE_MAX) {
            return ResultatAudD.Erreur(0, "Extrait vide ou trop gros.", false)
        }
        // A fresh random boundary per request makes it unlikely to appear inside the audio bytes.
        val frontiere = "----ace-radios-${UUID.randomUUID()}"
        val corps = ByteArrayOutputStream()
        fun champ(nom: String, valeur: String) {
            corps.write("--$frontiere\r\nContent-Disposition: form-data; name=\"$nom\"\r\n\r\n$valeur\r\n"
                .toByteArray(Charsets.UTF_8))
        }
        champ("api_token", cle)
        champ("return", "apple_music")
        // Nom de fichier filtré ; « extrait.bin » s'il sort vide du filtre.
        val nom = nomFichier.filter { it.isLetterOrDigit() || it == '.' || it == '-' }
            .ifEmpty { "extrait.bin" }
        // The filter removes quotes, slashes and line breaks, so the name cannot break out of this
        // header line.
        corps.write(
            ("--$frontiere\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$nom\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n").toByteArray(Charsets.UTF_8),
        )
        // The audio bytes are written raw, with no text encoding.
        corps.write(extrait)
        // The trailing "--" closes the multipart body.
        corps.write("\r\n--$frontiere--\r\n".toByteArray(Charsets.UTF_8))
        // A null from the transport means no HTTP reply at all, which is transient.
        val (code, texte) = transport.envoyer(
            url = url,
            typeContenu = "multipart/form-data; boundary=$frontiere",
            octets = corps.toByteArray(),
            userAgent = userAgent,
        ) ?: return ResultatAudD.Erreur(0, "AudD injoignable.", false)
        // Only 401 and 403 are definitive; other non-2xx codes may be retried.
        if (code !in 200..299) {
            return ResultatAudD.Erreur(
                code,
                "AudD répond $code.",
                definitive = code == 401 || code == 403,
            )
        }
        // A 2xx reply can still carry status "error" inside the body.
        return lire(texte, nomStation)
    }

}
