package fr.talraria.aceradios.coeur

/** Tri de la liste d'annuaire. */
enum class TriAnnuaire(val libelle: String) {
    /**
     * Each libelle is display text, separate from the constant name.
     */
    NOM("Nom"),
    GENRE("Genre"),
    PAYS("Pays"),
    DEBIT("Débit"),
}
