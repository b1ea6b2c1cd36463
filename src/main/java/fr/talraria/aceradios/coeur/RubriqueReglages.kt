package fr.talraria.aceradios.coeur

/**
 * Les rubriques du hub « Réglages ». Le hub ne montre qu'une porte par rubrique.
 *
 * [id] est l'identifiant stable de la rubrique ; [titre] et [resume] sont ceux
 * affichés dans le hub.
 */
enum class RubriqueReglages(val id: String, val titre: String, val resume: String) {
    /**
     * The ids must stay distinct, because depuisId returns the first match and a duplicate would
     * hide the later entry.
     */
    LECTURE("lecture", "Lecture et son", "Son d'attente, minuterie, préchargement, écran allumé, Android Auto"),
    EMISSIONS("emissions", "Podcasts", "Émissions suivies, lecture, cache, publicités"),
    RADIOS("radios", "Radios et catalogue", "Webradios NRJ et Chérie FM, historique des stations, titres codés"),
    RECONNAISSANCE("reconnaissance", "Reconnaissance", "Clé AudD, relevé des titres, base acé, extraits"),
    COMPTE("compte", "Compte et appareil", "Enrôlement de l'appareil, liaison avec acé myMusic"),
    SYNCHRO("synchro", "Synchronisation", "Sauvegarde et synchronisation entre appareils"),
    SOBRIETE("sobriete", "Sobriété et données", "Mode économe, cache des pochettes"),
    VERIFICATIONS("verifications", "Vérifications", "Vérifications après mise à jour, plantages"),
    AVANCE("avance", "Avancé", "Site, partages non reconnus, diagnostics"),
    A_PROPOS("a-propos", "À propos", "Version, licences, nouveautés, mise à jour");

    /** Les cartes que cette rubrique regroupe, dans l'ordre de [CarteReglage]. */
    val cartes: List<CarteReglage> get() = CarteReglage.entries.filter { it.rubrique == this }

    companion object {
        /** Préfixe du chemin qui porte l'identifiant de la rubrique. */
        const val PREFIXE_PARAM = "rubrique/"

        /** Rubrique d'identifiant `id`, ou `null` si l'identifiant est inconnu. */
        fun depuisId(id: String): RubriqueReglages? = entries.firstOrNull { it.id == id }

        /**
         * Rubrique que désigne un chemin des réglages : `rubrique/<id>` (porte du
         * hub), `cles/…` (rattaché à la reconnaissance) ou l'alias `a-propos`.
         * `null` si le chemin ne désigne aucune rubrique.
         */
        fun depuisParam(param: String): RubriqueReglages? = when {
            // An unknown id after the prefix yields null. It does not fall back to a default
            // rubrique.
            param.startsWith(PREFIXE_PARAM) -> depuisId(param.removePrefix(PREFIXE_PARAM))
            // Any path under "cles/" maps to RECONNAISSANCE, whatever follows the prefix.
            param.startsWith("cles/") -> RECONNAISSANCE
            // This is an exact match only, so "a-propos/x" gives null. "rubrique/a-propos" already
            // resolves through the prefix branch.
            param == "a-propos" -> A_PROPOS
            else -> null
        }
    }
}
