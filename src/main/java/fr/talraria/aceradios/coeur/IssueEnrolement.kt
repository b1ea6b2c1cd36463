package fr.talraria.aceradios.coeur

/**
 * Issue d'un enrôlement depuis les identifiants du compte, avec le message à afficher.
 */
sealed interface IssueEnrolement {
    /**
     * Every outcome supplies a ready-to-display message; Echec receives its own from the caller,
     * the others build or fix theirs.
     */
    val message: String

    /** L'enrôlement a réussi. */
    data class Reussi(val enrolement: ApiSite.Enrolement) : IssueEnrolement {
        /**
         * Built on each read from the appareil number of the enrolement.
         */
        override val message: String
            get() = "Appareil enrôlé (n° ${enrolement.appareil})."
    }

    /** Pseudo ou mot de passe incorrect. */
    data object IdentifiantsInvalides : IssueEnrolement {
        override val message = "Pseudo ou mot de passe incorrect."
    }

    /** Le compte ne peut pas enrôler d'appareil : adresse e-mail à vérifier. */
    data object CompteNonAutorise : IssueEnrolement {
        override val message =
            "Ce compte ne peut pas enrôler d'appareil : adresse e-mail à vérifier sur le site (Mon compte)."
    }

    /** Le site exige une connexion HTTPS. */
    data object HttpsRequis : IssueEnrolement {
        override val message = "Le site exige une connexion HTTPS."
    }

    /** Trop d'essais récents : message avec l'attente, sinon générique. */
    data class TropDeRequetes(val attente: Long?) : IssueEnrolement {
        /**
         * A null attente gives « réessayez plus tard. »; otherwise the wait text comes from
         * EnrolementCompte.delai.
         */
        override val message: String
            get() = "Trop d'essais : réessayez " +
                (attente?.let { "dans ${EnrolementCompte.delai(it)}" } ?: "plus tard") + "."
    }

    /** Autre erreur, avec son code et son message. */
    data class Echec(val code: Int, override val message: String) : IssueEnrolement
}
