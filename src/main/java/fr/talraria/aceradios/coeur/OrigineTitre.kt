package fr.talraria.aceradios.coeur

/** Comment l'appli a obtenu le titre affiché. */
enum class OrigineTitre(val libelle: String) {
    /**
     * Labels are independent of constant names; renaming one leaves the other unchanged.
     */
    TELEPHONE("ce téléphone"),
    SITE("site"),
    STATION("historique de la station"),
}
