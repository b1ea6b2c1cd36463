package fr.talraria.aceradios.coeur

/** Origine des titres affichés dans la liste des morceaux. */
enum class SourceTitres {
    STATION,
    AUTRES_RADIOS,
    AIMES,
    AUCUNE,
}
