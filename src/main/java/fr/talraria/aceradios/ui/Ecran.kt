package fr.talraria.aceradios.ui

/**
 * Liste fermée des écrans de l'application ; [Destination] s'en sert pour décrire où naviguer.
 */
enum class Ecran {
    /**
     * Adding an entry forces a new branch in every exhaustive when over Ecran.
     */
    ACCUEIL, REGLAGES, LECTURE, AIMES, EMISSIONS, FICHE_EMISSION, HISTORIQUE,
    NOUVEAUTES, RADIOS, ECOUTES, TOP40, TROUVER_RADIO, FICHE_TITRE,
    TITRES_PRECEDENTS, PLUS_LECTURE, PUBS_EPISODE, DESCRIPTION, INSTANTS,
}
