package fr.talraria.aceradios.coeur

/**
 * Doit-on laisser l'écran allumé ?
 *  - « Jamais » ne force jamais rien.
 *  - Tant qu'on n'écoute pas, ou que l'application n'est pas au premier plan,
 *    rien n'est forcé.
 *  - « En charge seulement » ne force rien tant que le téléphone ne se charge pas.
 *  - En mode « Lecture », seul l'écran de lecture compte.
 */
object EcranAllume {
    fun actif(
        mode: ModeEcranAllume,
        enChargeSeulement: Boolean,
        enCharge: Boolean,
        lectureEnCours: Boolean,
        premierPlan: Boolean,
        ecranLecture: Boolean,
    ): Boolean = when {
        mode == ModeEcranAllume.JAMAIS -> false
        !lectureEnCours -> false
        !premierPlan -> false
        // Checked before the LECTURE case, so even the playback screen is not kept on when
        // charging is required but the phone is not charging.
        enChargeSeulement && !enCharge -> false
        mode == ModeEcranAllume.LECTURE -> ecranLecture
        else -> true
    }
}
