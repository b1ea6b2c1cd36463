package fr.talraria.aceradios.coeur

/**
 * Les sites radio du groupe dont la feuille de programme expose les titres
 * diffusés (nrj.fr, cheriefm.fr).
 */
enum class SiteGroupe(val code: String, val url: String) {
    /**
     * Each site exposes its feed at the same /onair.json path.
     */
    NRJ("nrj", "https://www.nrj.fr/onair.json"),
    CHERIE("cherie", "https://www.cheriefm.fr/onair.json"),
}
