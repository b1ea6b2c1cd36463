package fr.talraria.aceradios.coeur

/**
 * Quand une requête de recherche ne donne rien avec les filtres en cours, on remonte les
 * *restrictions* qui l'étouffent (un groupe, un type) puis, sur demande, on les retire et on
 * relance la même recherche. La logique n'a besoin d'aucun Android.
 */
object RechercheElargie {

    /**
     * Les restrictions que le filtre courant impose par rapport au catalogue : un groupe précis, ou
     * un type autre que « tous ».
     */
    data class Restrictions(val groupe: String?, val type: String?) {
        val aucune: Boolean get() = groupe == null && type == null
        fun libelle(): String = listOfNotNull(
            groupe?.let { "le groupe « " + it + "" },
            type?.let { "le type « " + it + "" },
        ).joinToString("")
    }

    fun restrictions(c: Catalogue, f: Filtres): Restrictions {
        val g = when (f.groupe) {
            "tout", "aucun" -> null                      // pas une tranche précise → rien à lâcher
            "favoris" -> "Favoris"
            "recentes" -> "Récemment écoutées"
            "communautaire" -> "Radio Browser (communautaire)"
            else -> c.libelleGroupe(f.groupe)            // groupe de catalogue
        }
        val t = when (f.type) {
            TypeFiltre.TOUS -> null
            TypeFiltre.DIRECTS -> "Directs"
            TypeFiltre.WEBRADIOS -> "Webradios"
        }
        return Restrictions(g, t)
    }

    /** Les filtres « tous groupes, tous types », avec la même requête → la recherche élargie. */
    fun elargir(f: Filtres): Filtres = f.copy(groupe = "tout", type = TypeFiltre.TOUS)

    /**
     * Combien de résultats donnerait la recherche élargie (= hors filtres). 0 si la requête est vide
     * ou si les filtres n'imposent rien à lâcher.
     */
    fun nombreAilleurs(c: Catalogue, f: Filtres, favoris: Set<String>, recentes: List<String>): Int {
        if (Recherche.mots(f.recherche).isEmpty() || restrictions(c, f).aucune) return 0
        return Filtrage.trouver(c, elargir(f), favoris, recentes, emptyMap()).size
    }
}
