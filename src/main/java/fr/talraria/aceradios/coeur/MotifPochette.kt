package fr.talraria.aceradios.coeur

/** Motif d'un signalement de pochette ; [code] est la valeur envoyée au site et gardée dans l'exclusion. */
enum class MotifPochette(val code: String) {
    /** La pochette est celle d'un autre morceau. */
    AUTRE_MORCEAU("autre_morceau"),
}
