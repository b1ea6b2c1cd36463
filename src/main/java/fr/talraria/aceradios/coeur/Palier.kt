package fr.talraria.aceradios.coeur

/** Palier de correspondance, avec son libellé affiché. */
enum class Palier(val libelle: String) {
    EXACT("Correspondance exacte"),
    NOM("Nom"),
    GROUPE("Groupe"),
    DESCRIPTION("Description"),
    PLAYLIST("Titres diffusés")
}
