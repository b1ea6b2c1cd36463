package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.MessageDigest

/**
 * Signalement d'un épisode de podcast.
 *
 * Les épisodes sont identifiés par une clé dérivée de leur identifiant ; la requête
 * n'envoie que l'émission concernée.
 */
object SignalementEpisode {

    const val CHEMIN = "/api/v1/signaler-episode.php"

    const val EPISODES_CANAL = 10

    /** Identifiant stable d'un épisode : 16 premiers chiffres hexadécimaux d'un SHA-1. */
    fun cle(e: Episode): String =
        e.id.toByteArray(Charsets.UTF_8)
            .let { MessageDigest.getInstance("SHA-1").digest(it) }
            .joinToString("") { "%02x".format(it) }
            .take(16)

    /**
     * Faut-il tenter un signalement maintenant ?
     *
     * Oui si le signalement est actif et qu'aucun n'a été fait, que l'horloge est revenue
     * en arrière, ou que l'intervalle est écoulé depuis le dernier.
     */
    fun due(derniere: Long?, maintenant: Long, p: ParametresSignalement): Boolean =
        p.actif && (derniere == null || derniere > maintenant || maintenant - derniere >= p.intervalleS)

    /**
     * L'épisode daté le plus récent ; à date égale, le premier rencontré.
     * Sans aucune date, le premier de la liste.
     */
    fun plusRecent(episodes: List<Episode>): Episode? {
        val datees = episodes.filter { it.date != null }
        // The !! cannot fail, because datees holds only dated episodes. Once any episode is dated,
        // undated ones are never chosen.
        return if (datees.isEmpty()) episodes.firstOrNull() else datees.maxBy { it.date!! }
    }

    /**
     * Vrai si l'épisode n'est ni gardé ni écarté dans le canal ; faux si l'épisode ou le canal manque.
     */
    fun nouveauPourCanal(recent: Episode?, canal: CopieFlux?): Boolean {
        if (recent == null || canal == null) return false
        // Kept and set-aside entries store the derived key as their id (see aJouer), so the raw id
        // is hashed before comparing.
        return !dansLeCanal(cle(recent), canal)
    }

    fun dansLeCanal(cle: String, canal: CopieFlux): Boolean =
        canal.gardes.any { it.id == cle } || canal.ecartesListe.any { it.episode.id == cle }

    /** L'épisode, identifié par sa clé, si le classeur le garde ; sinon null. */
    fun aJouer(recent: Episode, regles: ReglesEpisodes): Episode? {
        val episode = recent.copy(id = cle(recent))
        // Classification sees the original episode with its raw id. Only the returned copy carries
        // the key.
        return if (!ClasseurEpisodes.classer(recent, regles).garde) null else episode
    }

    /** Ajoute l'épisode aux gardés, sans doublon, du plus récent au plus ancien, 400 au plus. */
    fun ajouter(copie: CopieFlux, e: Episode): CopieFlux =
        copie.copy(gardes = (listOf(e) + copie.gardes.filter { it.id != e.id })
            .sortedByDescending { it.date ?: 0L }
            .take(400))

    /** Corps de la requête : l'émission seule. */
    fun corps(emission: String): String = buildJsonObject { put("emission", emission) }.toString()

    /** Lecture de la réponse ; null si elle n'est pas comprise. */
    fun lire(texte: String): ReponseSignalement? {
        val o = objet(analyser(texte)) ?: return null
        // The field is compared as text. Any value other than "true" or "false" gives null, as
        // does a body that is not an object.
        return when (texte(o, "accepte")) {
            "true" -> ReponseSignalement.Accepte(entier(o, "relu_dans_s"))
            "false" -> ReponseSignalement.Refuse(texte(o, "raison"))
            else -> null
        }
    }
}
