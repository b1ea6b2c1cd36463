package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.reseau.Reponse
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Proposition d'un flux d'émission au serveur.
 *
 * Rien n'est envoyé si la proposition est coupée ([actif]) ou si le flux a déjà
 * été proposé ([dejaPropose]). Une réponse définitive du serveur fait noter le
 * flux comme proposé ([marquer]), pour ne pas le renvoyer.
 */
class ProposerEmission(
    private val envoyer: suspend (corps: String) -> Reponse,
    private val actif: () -> Boolean,
    private val dejaPropose: (flux: String) -> Boolean,
    private val marquer: (flux: String) -> Unit,
) {
    /**
     * Propose [flux] au serveur. Vrai si le serveur l'a accepté (200 à 202) ou
     * le connaissait déjà (409). Faux sinon, y compris en cas d'échec de
     * l'envoi ; ce n'est jamais une erreur.
     */
    suspend fun proposer(flux: String): Boolean {
        // Checked before the body is built, so a switched-off or already-marked flux costs no
        // request.
        if (!actif() || dejaPropose(flux)) return false
        // A thrown send is treated like a transient refusal: false, nothing marked, so the flux
        // can be proposed again later.
        val reponse = runCatching { envoyer(corps(flux)) }.getOrNull() ?: return false
        return when (reponse.code) {
            // Requête rejetée : noté pour ne pas la renvoyer.
            400 -> {
                marquer(flux)
                false
            }
            // Déjà connu du serveur.
            409 -> {
                marquer(flux)
                true
            }
            // Refus définitifs : noté pour ne pas le renvoyer.
            422, 403, 404 -> {
                marquer(flux)
                false
            }
            200, 201, 202 -> {
                marquer(flux)
                true
            }
            // Autres réponses : rien n'est noté, le flux pourra être reproposé.
            else -> false
        }
    }

    companion object {
        const val CHEMIN = "/api/v1/proposer-emission.php"

        /**
         * The JSON builder escapes the value, e.g. flux a"b gives {"flux":"a\"b"}.
         */
        fun corps(flux: String) = buildJsonObject { put("flux", flux) }.toString()
    }
}
