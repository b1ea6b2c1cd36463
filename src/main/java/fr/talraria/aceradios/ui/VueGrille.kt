/*
 * Immutable snapshot of what the station grid shows, every field defaulting to empty or null; the
 * three getters are aliases returning the same fields under the names the grid reads.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.EntreeGroupe
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Trouvee

/**
 * Ce que montre la grille des stations : les stations filtrées, leurs trouvailles par palier en
 * recherche ([strates], `null` hors recherche), les groupes proposés, le nombre de muettes
 * masquées, les favoris disparus du catalogue et l'élargissement possible de la recherche.
 */
data class VueGrille(
    val stations: List<Station> = emptyList(),
    val strates: List<Trouvee>? = null,
    val groupes: List<EntreeGroupe> = emptyList(),
    val muettesMasquees: Int = 0,
    val absentesFavoris: Set<String> = emptySet(),
    val elargissement: Elargissement? = null,
) {
    /** Les trouvailles par palier, sous le nom que lit la grille. */
    val trouvees: List<Trouvee>? get() = strates

    /** Les favoris retirés du catalogue, montrés grisés. */
    val retirees: Set<String> get() = absentesFavoris

    /**
     * Same object as elargissement, with no copy or computation.
     */
    val elargie: Elargissement? get() = elargissement
}
