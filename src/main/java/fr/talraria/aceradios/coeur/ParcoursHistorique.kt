package fr.talraria.aceradios.coeur

/**
 * Lecture du paramètre de parcours de l'historique : renvoie le paramètre tel
 * quel, ou null s'il est absent ou vide.
 */
object ParcoursHistorique {
    /**
     * Only an empty string becomes null; a string of spaces comes back unchanged.
     */
    fun lire(param: String?): String? =
        if (param == null || param.length <= 0) null else param
}
