package fr.talraria.aceradios.coeur.emissions

/** Bilan d'un signalement d'épisode. */
enum class ResultatSignalement {
    RECU,

    CONFIRME,

    NON_ENROLE,

    ECHEC,

    LOCAL,

    REFUSE,
}
