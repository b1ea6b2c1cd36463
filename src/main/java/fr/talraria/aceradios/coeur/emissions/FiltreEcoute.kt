package fr.talraria.aceradios.coeur.emissions

/**
 * Filtre de la file "A ecouter" par type de source.
 */
enum class FiltreEcoute(val libelle: String) {
    TOUT("Tout"),
    RADIOS("Radios"),
    /**
     * The constant is EMISSIONS, but its label reads "Podcasts".
     */
    EMISSIONS("Podcasts"),
}
