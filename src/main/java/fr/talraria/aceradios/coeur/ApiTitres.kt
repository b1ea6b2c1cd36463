package fr.talraria.aceradios.coeur

/**
 * La source des titres diffusés d'une radio, avec les identifiants propres à chaque API.
 */
sealed interface ApiTitres {
    /** Radio France. */
    data class RadioFrance(val rfId: Int) : ApiTitres

    /** Lagardère. */
    data class Lagardere(val site: String, val idplayer: String) : ApiTitres

    /** M6. */
    data class M6(val site: String, val id: String) : ApiTitres

    /** NRJ. */
    data class Nrj(val site: String, val idRadio: String) : ApiTitres

    /** Radio FG. */
    data class RadioFg(val idMds: String) : ApiTitres

    /** RadioScoop. */
    data class RadioScoop(val scoopId: Int) : ApiTitres
}
