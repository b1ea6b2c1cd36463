package fr.talraria.aceradios.coeur

/** Origine de la pochette (jaquette) affichée pour un morceau. */
enum class SourceJaquette {
    BASE_ACE,

    RADIO,

    ID3,

    COVER_ART_ARCHIVE,

    LOGO,

    AUCUNE,
}
