package fr.talraria.aceradios.coeur.emissions

/**
 * Décisions prises à la fin d'un épisode : relire les flux, compter les
 * nouveautés, choisir le suivant et déclencher son téléchargement.
 */
object FinEpisode {

    /** Le téléchargement se déclenche à moins de 3 minutes de la fin. */
    const val AVANT_FIN_MS = 180_000L

    /** Faut-il relire le flux pour chasser les nouveaux épisodes ? */
    fun aRelire(verifieLe: Long, echecLe: Long, maintenant: Long): Boolean =
        CadenceFlux.aRelireRelais(verifieLe, echecLe, maintenant)

    /** Combien d'épisodes inédits apporte une nouvelle liste, par id. */
    fun nouveaux(avant: Set<String>, apres: List<Episode>): Int =
        apres.count { it.id !in avant }

    /** Le choix mémorisé ne vaut plus : le suivant diffère de celui prévu. */
    fun remplace(prevu: String?, suivant: String?): Boolean =
        prevu != null && prevu != suivant

    /** Résumé d'une fin d'épisode, livré au journal. */
    fun ligne(b: BilanFinEpisode): String =
        "FinEpisode : ${b.relus} flux relus, ${b.sautes} sautés (lus depuis moins de 15 min), " +
            "${b.nouveaux} nouveau(x) épisode(s) ; suivant : ${b.suivant ?: "aucun"}" +
            (if (b.remplace) " (remplace le préchargé)" else "") + " ; téléchargement : " + b.fichier

    /** Déclenche le préchargement quand la position atteint la zone de fin. */
    fun declencher(positionMs: Long, dureeMs: Long, dejaFait: Boolean): Boolean =
        !dejaFait && dureeMs > 0L && positionMs >= dureeMs - AVANT_FIN_MS
}
