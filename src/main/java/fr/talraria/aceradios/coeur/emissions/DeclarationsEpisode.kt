package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.booleen
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.reel
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonElement
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * La réponse de `GET /api/v1/declarations.php?id=<émission>` réduite à ce
 * qu'utilise le lecteur : des plages de publicité, et des plages contestées.
 *
 * Les déclarations d'une copie ne s'appliquent qu'à un fichier dont la durée
 * est à moins d'une seconde de la sienne.
 */
class DeclarationsEpisode(val copies: List<CopieDeclaree>) {
    /**
     * Les déclarations de la copie dont la durée est la plus proche de
     * [dureeFichierMs], dans la tolérance [TOLERANCE_MS]. Null si la durée
     * est absente ou non positive, ou si aucune copie ne concorde.
     */
    fun pourFichier(dureeFichierMs: Long?): List<Declaration>? {
        val cible = dureeFichierMs ?: return null
        if (cible <= 0) return null
        // A copy without a duration never matches, so the later !! cannot throw. Example: for a 60
        // 000 ms file, copies of 59 400 and 60 800 ms are both within 1000 ms, and 59 400 wins
        // (600 against 800). On a tie, the first copy in the list is kept.
        val correspondante = copies
            .filter { d -> d.dureeMs?.let { abs(it - cible) <= TOLERANCE_MS } ?: false }
            .minByOrNull { abs(it.dureeMs!! - cible) }
            ?: return null
        return correspondante.declarations
    }

    /** Les plages de publicité confirmées. */
    fun pubs(dureeFichierMs: Long?): List<PlagePub> =
        pourFichier(dureeFichierMs).orEmpty()
            .filter { it.pub && it.confirmee }
            .map { PlagePub(it.debutMs, it.finMs, SourcePub.DECLARATION) }

    /** Les déclarations « contenu » confirmées, comme plages contestées. */
    fun contestees(dureeFichierMs: Long?): List<PlageContestee> =
        pourFichier(dureeFichierMs).orEmpty()
            .filter { !it.pub && it.confirmee }
            .map { PlageContestee(it.debutMs, it.finMs, true) }

    companion object {
        /** Le chemin de l'avis, sous la racine du serveur. */
        const val CHEMIN = "/api/v1/declarations.php"

        const val FORMAT = 1L

        /** Écart de durée maximal entre une copie déclarée et le fichier. */
        const val TOLERANCE_MS = 1000L

        /** L'adresse de l'avis d'un épisode sous la racine donnée. */
        @Throws(UnsupportedEncodingException::class)
        fun adresse(base: String, episode: String): String =
            base + CHEMIN + "?id=" + URLEncoder.encode(episode, "UTF-8")

        /** En clair, ou null si la réponse n'est pas lisible ou de format inconnu. */
        fun lire(texte: String): DeclarationsEpisode? {
            val racine = objet(analyser(texte)) ?: return null
            // A missing format, or any value other than 1, rejects the whole answer.
            if (entier(racine, "format") != FORMAT) return null
            val copies = liste(racine["copies"]).orEmpty().mapNotNull { element ->
                val enregistrement = objet(element) ?: return@mapNotNull null
                val declarations = liste(enregistrement["declarations"]).orEmpty()
                    .mapNotNull(::lireDeclaration)
                CopieDeclaree(
                    dureeMs = reel(enregistrement, "duree_s")?.takeIf { it > 0 }
                        ?.let { (it * 1000.0).roundToLong() },
                    taille = entier(enregistrement, "taille"),
                    declarations = declarations,
                )
            }
            return DeclarationsEpisode(copies)
        }

        private fun lireDeclaration(v: JsonElement): Declaration? {
            val declaration = objet(v) ?: return null
            val type = texte(declaration, "type")
            if (type != "pub" && type != "pas_pub") return null
            // Les secondes de la réponse sont ramenées en millisecondes.
            val debut = reel(declaration, "debut_s")?.takeIf { it >= 0 } ?: return null
            val fin = reel(declaration, "fin_s")?.takeIf { it > debut } ?: return null
            return Declaration(
                pub = type == "pub",
                debutMs = (debut * 1000.0).roundToLong(),
                finMs = (fin * 1000.0).roundToLong(),
                appareils = (entier(declaration, "appareils") ?: 1L).toInt(),
                confirmee = booleen(declaration, "confirmee"),
            )
        }
    }
}
