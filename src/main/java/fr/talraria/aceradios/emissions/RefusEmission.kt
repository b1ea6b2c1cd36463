package fr.talraria.aceradios.emissions

/**
 * Raison pour laquelle une émission ne peut pas être écoutée.
 */
sealed interface RefusEmission {
    /** La phrase montrée à l'utilisateur. */
    val message: String

    /** Une chaîne vidéo : il n'y a pas de son à écouter. */
    data class SansSon(val nom: String) : RefusEmission {
        /**
         * Set in the body, so message is outside equals and toString; copy(nom = ...) rebuilds it
         * from the new nom.
         */
        override val message =
            "$nom est une chaîne vidéo : il n'y a pas de son à écouter ici. " +
                "Ouvrez-la sur YouTube depuis sa fiche."
    }

    /** Aucun épisode disponible, ou pas encore de nouvel épisode si [nouveaute]. */
    data class SansEpisode(val nom: String, val nouveaute: Boolean) : RefusEmission {
        /**
         * nouveaute only changes the wording: a promise of arrival instead of "nothing available".
         */
        override val message =
            if (nouveaute) "Pas encore de nouvel épisode de $nom : " +
                "il arrivera dans votre liste dès sa parution."
            else "Aucun épisode disponible pour $nom pour l'instant."
    }

    /** L'émission n'est plus au catalogue. */
    data object Inconnue : RefusEmission {
        override val message = "Cette émission n'est plus au catalogue."
    }

    /** L'épisode demandé n'est plus disponible. */
    data class EpisodeIntrouvable(val nom: String) : RefusEmission {
        override val message =
            "Cet épisode de $nom n'est plus disponible : " +
            "ouvrez l'émission pour en choisir un autre."
    }
}
