package fr.talraria.aceradios.coeur

/**
 * Titre en cours d'une station FG, lu dans le flux « metas ».
 *
 * Un titre n'est rendu que si l'objet servi correspond à l'identifiant demandé et décrit
 * un morceau.
 */
object MetasFg {

    private const val DUREE_MIN = 30L
    private const val DUREE_MAX = 1200L

    /** Référent envoyé avec la requête. */
    const val REFERER = "https://www.radiofg.com/"

    fun url(idMds: String): String = "https://www.radiofg.com/ws/metas?id=$idMds"

    /**
     * - null  si l'objet ne décrit pas un morceau de l'identifiant demandé.
     * - un titre sinon ; sa fin n'est fixée que si la durée annoncée est plausible.
     */
    fun titre(donnees: String, idMds: String, nomStation: String, maintenant: Long): Titre? {
        // Yields null when the data does not parse to an object.
        val o = objet(analyser(donnees)) ?: return null
        if (texte(o, "mdsId") != idMds) return null          // objet d'un autre identifiant
        if (texte(o, "type") != "song") return null          // pas un morceau
        // A duration outside 30 to 1200 seconds is ignored, and the end stays unset rather than
        // wrong. For example, 215 s at maintenant 1000 gives fin 1215.
        val duree = entier(o, "durationInSeconds")?.takeIf { it in DUREE_MIN..DUREE_MAX }
        val fin = duree?.let { maintenant + it }
        return Nettoyage.titre(
            texte(o, "artist"), texte(o, "title"), nomStation, maintenant, fin
        )
    }
}
