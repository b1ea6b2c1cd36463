package fr.talraria.aceradios.coeur

/** Un groupe : clé, libellé et nombre d'éléments. */
data class EntreeGroupe(
    val cle: String,
    val libelle: String,
    val nombre: Int,
)
