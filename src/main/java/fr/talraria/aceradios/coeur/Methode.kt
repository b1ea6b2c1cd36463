package fr.talraria.aceradios.coeur

/** Méthode de collecte d'un titre. */
enum class Methode(val code: String) {
    /**
     * Lookups should go by code, since RECONNU's code differs from its name.
     */
    ICY("icy"),
    ID3("id3"),
    API("api"),
    RECONNU("reconnaissance"),
    COLLECTE("collecte"),
    NRJAUDIO("nrjaudio"),
    OFFICIEL("officiel"),
}
