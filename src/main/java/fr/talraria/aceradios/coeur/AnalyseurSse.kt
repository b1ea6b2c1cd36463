/*
 * Splits a server-sent event stream that arrives in arbitrary chunks into the data of each
 * finished event. reste carries an unfinished line and donnees an unfinished event from one call
 * of ajouter to the next.
 */
package fr.talraria.aceradios.coeur

/**
 * Lecture d'un flux SSE (`text/event-stream`) par morceaux : les lignes `data:` d'un événement
 * sont jointes par des sauts de ligne, et une ligne vide le clôt. Les commentaires (`:`) et les
 * autres champs sont ignorés ; un événement sans données n'est pas rendu.
 */
class AnalyseurSse {
    private val reste = StringBuilder()
    private var donnees: StringBuilder? = null

    /** Ajoute un morceau du flux ; rend les données des événements qu'il termine. */
    fun ajouter(morceau: String): List<String> {
        reste.append(morceau)
        val evenements = ArrayList<String>()
        while (true) {
            // For example, data: a followed by a newline yields nothing; then data: b and a blank
            // line yields a, newline, b.
            val fin = reste.indexOf("\n")
            if (fin < 0) break
            val ligne = reste.substring(0, fin).removeSuffix("\r")
            reste.delete(0, fin + 1)
            if (ligne.isEmpty()) {
                donnees?.let { evenements.add(it.toString()) }
                donnees = null
            } else if (ligne.substringBefore(':') == "data") {
                val valeur = if (':' in ligne) ligne.substringAfter(':').removePrefix(" ") else ""
                donnees = donnees?.append('\n')?.append(valeur) ?: StringBuilder(valeur)
            }
        }
        return evenements
    }
}
