package fr.talraria.aceradios.coeur

/** Une option du sélecteur de pays : le code et le nombre de cartes. */
data class PaysPresent(
    /** Code pays (« FR », « DE », …). */
    val code: String,
    /** Nombre de cartes pays de ce code. */
    val cartes: Int,
)
