/*
 * Lists the main content pages, each with a displayed label and a tag, and maps each one to a
 * navigation target through `destination` and to an optional group through `groupe`. Both
 * properties are recomputed by a `when` on every read. The `when` in `destination` has no `else`,
 * so a new constant will not compile until it gets a branch there.
 */
package fr.talraria.aceradios.ui

/**
 * Les pages du contenu principal, avec leur étiquette affichée et leur tag.
 */
enum class Rubrique(val libelle: String, val tag: String) {
    ACCUEIL("Accueil", "entree-accueil"),
    RADIOS("Radios", "entree-radios"),
    EMISSIONS("Podcasts", "entree-emissions"),
    FAVORIS("Favoris", "entree-favoris"),
    RECENTES("Récemment écoutées", "entree-recentes"),
    HISTORIQUE("Historique", "entree-historique"),
    AIMES("Mes titres aimés", "entree-aimes"),
    TOP40("Top 40", "entree-top40"),
    TROUVER_RADIO("Trouver ma radio", "entree-trouver-radio"),
    NOUVEAUTES("Nouveautés du catalogue", "entree-nouveautes"),
    REGLAGES("Réglages", "entree-reglages"),
    A_PROPOS("À propos", "entree-a-propos");

    /** Cible de navigation de l'entrée ; null pour l'accueil. */
    val destination: Destination?
        get() = when (this) {
            ACCUEIL -> null
            // RADIOS and FAVORIS open the same screen; only `groupe` tells them apart.
            RADIOS, FAVORIS -> Destination.de(Ecran.RADIOS)
            EMISSIONS -> Destination.emissionsDecouvrir()
            // RECENTES leads to the ECOUTES screen, not to a screen named after itself.
            RECENTES -> Destination.de(Ecran.ECOUTES)
            HISTORIQUE -> Destination.historique()
            AIMES -> Destination.de(Ecran.AIMES)
            TOP40 -> Destination.de(Ecran.TOP40)
            TROUVER_RADIO -> Destination.de(Ecran.TROUVER_RADIO)
            NOUVEAUTES -> Destination.de(Ecran.NOUVEAUTES)
            REGLAGES -> Destination.de(Ecran.REGLAGES)
            A_PROPOS -> Destination.aPropos()
        }

    /** Groupe associé à l'entrée ; seulement défini pour les favoris. */
    val groupe: String?
        get() = when (this) {
            // FAVORIS is the only constant with a group; every other one gets null.
            FAVORIS -> "favoris"
            else -> null
        }
}
