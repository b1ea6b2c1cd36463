package fr.talraria.aceradios.coeur

/** Position de lecture : dans le tampon ou au bord du direct. */
enum class Bascule {
    TAMPON,

    /**
     * The live edge, as opposed to a position inside the buffer.
     */
    BORD_DU_DIRECT,
}
