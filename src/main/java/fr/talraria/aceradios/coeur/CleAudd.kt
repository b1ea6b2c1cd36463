package fr.talraria.aceradios.coeur

/** Reconnaissance de musique — résolution de la clé AudD. Pure. */
object CleAudd {

    const val CHEMIN = "/api/v1/audd.php"
    const val DROIT = "audd"

    /** Source de la clé. */
    enum class Source { TELEPHONE, COMPTE }

    /**
     * Clé effective — téléphone d'abord, compte en repli, sinon aucune (désactivé).
     * Jamais de mélange : le 1er non-vide l'emporte seul.
     */
    fun choisir(locale: String?, compte: String?): Pair<String, Source>? = when {
        !locale.isNullOrBlank() -> locale to Source.TELEPHONE
        !compte.isNullOrBlank() -> compte to Source.COMPTE
        else -> null
    }

    /** Affichage sans exposer la clé brute : seul le suffixe reste lisible. */
    fun masquer(cle: String): String = "••••" + cle.takeLast(4)

    /** Le droit est accordé s'il est déclaré. Liste vide = tout est permis. */
    fun peut(droits: List<String>, droit: String): Boolean = droits.isEmpty() || droit in droits
}
