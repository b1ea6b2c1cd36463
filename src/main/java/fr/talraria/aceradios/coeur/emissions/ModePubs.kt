package fr.talraria.aceradios.coeur.emissions

/**
 * Comportement des pubs détectées dans une émission : les condenser (défaut), les sauter
 * entièrement, ou ne rien faire.
 */
enum class ModePubs(val code: String) {
    CONDENSER("condenser"),
    SAUTER("sauter"),
    RIEN("rien");

    companion object {
        /**
         * CONDENSER is the value used when neither a code nor the old switch decides.
         */
        val DEFAUT = CONDENSER

        /**
         * Returns null, not a default, so lire can still consult the old switch.
         */
        fun de(code: String?): ModePubs? = entries.find { it.code == code }

        /** Résolution d'un choix sauvegardé : le code du nouveau réglage d'abord, sinon l'ancien
        interrupteur (éteint : rien), sinon le défaut. */
        fun lire(code: String?, ancienInterrupteur: Boolean?): ModePubs =
            de(code) ?: if (ancienInterrupteur == false) RIEN else DEFAUT
    }
}
