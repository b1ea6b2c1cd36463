package fr.talraria.aceradios.coeur

/**
 * État des vérifications :
 *  - [resultats] : le résultat courant, par id ;
 *  - [notes] : les notes, par id ;
 *  - [ordre] / [position] : le guide en cours ;
 *  - [replie] : l'état replié du panneau de vérification.
 */
data class EtatVerifications(
    val version: String,
    val resultats: Map<String, Resultat> = emptyMap(),
    val notes: Map<String, String> = emptyMap(),
    val ordre: List<String> = emptyList(),
    val position: Int = 0,
    val guide: Boolean = false,
    val replie: Boolean = false,
) {
    /** L'id ciblé par le guide, s'il est actif. */
    val courante: String?
        get() = if (guide) ordre.getOrNull(position) else null

    /** Le guide est arrivé au bout d'un ordre non vide. */
    val termine: Boolean
        get() = guide && ordre.isNotEmpty() && position >= ordre.size

    /** Les ids dont le résultat est OK. */
    val ok: Set<String>
        get() = resultats.filter { it.value == Resultat.OK }.keys
}
