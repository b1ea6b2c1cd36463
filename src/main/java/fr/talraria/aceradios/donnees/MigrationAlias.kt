/*
 * Runs every rule on the catalogue's alias table, once per distinct table. An empty table does
 * nothing, and the fingerprint is stored only after all rules finish.
 */
package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.AliasStations
import fr.talraria.aceradios.coeur.Catalogue

/**
 * Applique la table d'alias du catalogue aux données locales, une fois par table : son
 * empreinte ([AliasStations.empreinte]) est retenue après une migration complète.
 */
class MigrationAlias(
    private val lire: () -> String?,
    private val ecrire: (String) -> Unit,
    private val regles: List<(Map<String, String>, Catalogue?) -> Unit>,
) {
    @Synchronized
    fun appliquer(c: Catalogue) {
        if (c.alias.isEmpty()) return
        val empreinte = AliasStations.empreinte(c.alias)
        if (empreinte == lire()) return
        // A rule that throws leaves the old fingerprint stored, so the whole migration runs again
        // on the next call.
        for (regle in regles) regle(c.alias, c)
        ecrire(empreinte)
    }
}
