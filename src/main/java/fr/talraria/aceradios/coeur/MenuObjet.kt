package fr.talraria.aceradios.coeur

/**
 * Entrées du menu d'un objet, et leur répartition en groupes.
 */
object MenuObjet {

    /** Groupes dont les entrées s'appliquent à un lot d'objets. */
    val GROUPES_LOT: List<Groupe> = listOf(Groupe.ECOUTER, Groupe.CLASSER)

    /** Les entrées de l'objet, par groupe dans l'ordre des groupes, sans groupe vide. */
    fun groupes(o: Objet): List<List<Entree>> =
        Groupe.entries
            .map { g -> entrees(o).filter { it.groupe == g } }
            .filter { it.isNotEmpty() }

    /**
     * CHEZ_MOI, OBTENIR, INFORMATIONS and PARTAGER are always present. The default Objet adds
     * OUVRIR_MORCEAU, for five entries. groupes() regroups this list by Groupe order.
     */
    fun entrees(o: Objet): List<Entree> = buildList {
        add(Entree.CHEZ_MOI)
        add(Entree.OBTENIR)
        add(Entree.INFORMATIONS)
        if (o.ouvrable) add(Entree.OUVRIR_MORCEAU)
        if (o.lien) add(Entree.COPIER_LIEN)
        add(Entree.PARTAGER)
        if (o.releve) add(Entree.TITRE_TECHNIQUE)
    }

    /** Les entrées utilisables sur un lot, dans l'ordre de déclaration. */
    fun lot(entrees: Collection<Entree>): List<Entree> =
        entrees.filter { it.groupe in GROUPES_LOT }.sortedBy { it.ordinal }

    /**
     * Declaration order matters: lot() sorts by ordinal, so a lot of TITRE_TECHNIQUE, CHEZ_MOI and
     * INFORMATIONS yields CHEZ_MOI then TITRE_TECHNIQUE. INFORMATIONS is dropped because VOIR is
     * not a lot group.
     */
    enum class Entree(val groupe: Groupe, val libelle: String, val tag: String) {
        CHEZ_MOI(Groupe.ECOUTER, "▶ Chez moi", "menu-chez-moi"),
        OBTENIR(Groupe.ECOUTER, "↓ Obtenir", "menu-obtenir"),
        INFORMATIONS(Groupe.VOIR, "Informations", "menu-informations"),
        OUVRIR_MORCEAU(Groupe.VOIR, "Ouvrir le morceau ↗", "menu-ouvrir-morceau"),
        COPIER_LIEN(Groupe.VOIR, "Copier le lien", "menu-copier-lien"),
        PARTAGER(Groupe.VOIR, "Partager le titre", "menu-partager"),
        TITRE_TECHNIQUE(Groupe.CLASSER, "Titre technique…", "menu-titre-technique"),
    }

    /** Les groupes du menu, dans l'ordre d'affichage. */
    enum class Groupe(val libelle: String) {
        ECOUTER(""),
        VOIR("Voir"),
        CLASSER(""),
    }

    /** Ce que l'objet permet : titre relevé, morceau ouvrable, lien disponible. */
    data class Objet(
        val releve: Boolean = false,
        val ouvrable: Boolean = true,
        val lien: Boolean = false,
    )
}
