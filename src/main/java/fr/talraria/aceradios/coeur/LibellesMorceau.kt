package fr.talraria.aceradios.coeur

/** Libellés de la ligne d'un morceau toutes stations confondues. */
object LibellesMorceau {
    /** Fournisseur local : « Sur le téléphone ». */
    const val LOCAL = "Sur le téléphone"

    /** Interprète non renseigné. */
    const val INTERPRETE_INCONNU = "interprète inconnu"

    /** Le compte en lignes : « 7 morceaux sur 3 diffusés ». */
    fun compte(n: Int, m: Int): String =
        "$n morceau${if (n > 1) "x" else ""} sur $m diffusé${if (m > 1) "s" else ""}"

    /** Ranger la playlist, nommée par la station. */
    fun playlist(station: String): String = "Ranger la playlist de $station"

    /** Ouvrir le morceau. */
    const val OUVRIR = "Ouvrir le morceau ↗"

    /** Autre version du morceau. */
    const val AUTRE_VERSION = "Autre version…"
}
