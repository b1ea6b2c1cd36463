package fr.talraria.aceradios.coeur

/** Une ligne affichée dans l'historique (un titre écouté, ou une écoute non reconnue si [nonReconnu]). */
data class LigneHistorique(
    val artiste: String,
    val titre: String,
    val debut: Long?,
    val pochette: String?,
    val origine: OrigineTitre,
    /** C'est la ligne du titre diffusé en ce moment. */
    val enCours: Boolean,
    /** Libellé que la radio donne elle-même pour la plage. */
    val libelleOfficiel: String? = null,
    /** Autres titres identifiés sur cette même plage. */
    val aussi: List<String> = emptyList(),
    /** Lien court du titre, pour le partager. */
    val lien: String? = null,
    val code: String? = null,
    /** Écoute non identifiée. */
    val nonReconnu: Boolean = false,
)
