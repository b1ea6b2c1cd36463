package fr.talraria.aceradios.coeur

/**
 * Coffre du jeton d'appareil, basé sur des préférences clé→texte/nombre ([PreferencesSimples]).
 * Le jeton y est stocké **chiffré** via [JetonChiffre] ; on conserve aussi de quoi
 * afficher l'appareil (numéro, nom, droits, instance).
 */
class CoffreJeton(private val prefs: PreferencesSimples, private val chiffre: JetonChiffre) {

    /** Infos non sensibles de l'appareil apparié, ou `null` si aucun. */
    fun infos(): InfosAppareil? {
        // The stored token alone marks a paired device. Droits stored as "" yield an empty list.
        if (!prefs.contient(JETON)) return null
        return InfosAppareil(
            numero = prefs.entier(NUMERO),
            nom = prefs.texte(NOM),
            droits = prefs.texte(DROITS).orEmpty().split(',').filter { it.isNotBlank() },
            base = prefs.texte(BASE).orEmpty(),
        )
    }

    /** Le jeton déchiffré pour [base], ou `null` si aucun jeton pour CETTE instance. Un jeton appairé
     *  sur l'instance A ne doit jamais partir vers l'instance B. */
    fun jetonPour(base: String): String? {
        val appareil = infos() ?: return null
        // The base must match exactly, so a token paired elsewhere is never returned.
        if (appareil.base != base) return null
        return prefs.texte(JETON)?.let { chiffre.dechiffrer(it) }
    }

    /** Enregistre un appareil (jeton chiffré). */
    fun enregistrer(base: String, numero: Long, jeton: String, droits: List<String>, nom: String?) {
        // All five keys go in one write, so the token and its base stay together.
        prefs.ecrire(
            mapOf(
                JETON to chiffre.chiffrer(jeton),
                NUMERO to numero,
                DROITS to droits.joinToString(","),
                BASE to base,
                NOM to nom,
            ),
        )
    }

    /** Met à jour les infos (non sensibles) sans toucher au jeton. No-op si aucun appareil. */
    fun majInfos(nom: String?, droits: List<String>) {
        // This keeps name and rights from being written when no token is stored.
        if (infos() == null) return
        prefs.ecrire(mapOf(NOM to nom, DROITS to droits.joinToString(",")))
    }

    /** Oublie l'appareil (jeton compris). */
    fun oublier() {
        prefs.effacer()
    }

    private companion object {
        const val JETON = "jeton"; const val NUMERO = "numero"; const val DROITS = "droits"
        const val BASE = "base"; const val NOM = "nom"
    }
}
