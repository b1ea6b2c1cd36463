package fr.talraria.aceradios.coeur.emissions

/**
 * Les journaux automatiquement regroupables.
 *
 * Chaque CHAÎNE ([EnsembleJournaux.groupe]) avec des journaux suivis en produit UN groupe — jamais
 * une réunion inter-chaînes.
 *
 * Règle de seuil : au moins DEUX journaux suivis sur une même chaîne.
 *
 * Seuls les journaux reconnus ([EnsembleJournaux.estJournal]) entrent.
 *
 * Déclinés ([declines], clés [EnsembleJournaux.groupe]) : ne sont pas reproposés.
 */
object GroupesJournaux {

    /** Préfixe des identifiants de ces groupes. */
    const val PREFIXE = "journaux-"

    /**
     * Calcule les groupes de journaux à PROPOSER : une chaîne = un groupe si elle a ≥ 2 journaux
     * suivis hors des groupes existants et qu’elle n’a pas été déclinée. Identifiant stable =
     * [PREFIXE] + clé de chaîne, ce qui rend l’ajout idempotent (on ne repropose pas un groupe
     * dont l’identifiant existe déjà). Le nom est suffixé du nom de la station ([nomStation],
     * premier trouvé). Ordre : celui de la première apparition de chaque chaîne dans [suivies].
     */
    fun proposes(
        suivies: List<Emission>,
        existants: List<GroupeEmissions>,
        declines: Set<String>,
        nomStation: (station: String) -> String? = { null },
    ): List<GroupeEmissions> {
        // Emissions already in any group are left out, so none is proposed into a second group.
        val dejaGroupes = existants.flatMap { it.membres }.toSet()
        // groupBy keeps the order in which each chain first appears, which gives the documented
        // order.
        return suivies
            .filter { EnsembleJournaux.estJournal(it) && it.id !in dejaGroupes }
            .groupBy { EnsembleJournaux.groupe(it) }
            .filter { (cle, membres) ->
                membres.size >= 2 && cle !in declines && (PREFIXE + cle) !in existants.map { it.id }
            }
            .map { (cle, membres) ->
                val nom = membres.firstNotNullOfOrNull { membre -> membre.station?.let { nomStation(it) } }
                // With station name "X" the name is "Journaux X"; with none found, it is just
                // "Journaux".
                GroupeEmissions(
                    id = PREFIXE + cle,
                    nom = "Journaux" + (nom?.let { " $it" } ?: ""),
                    membres = membres.map { it.id },
                    mode = ModeGroupe.DERNIER,
                )
            }
    }

    /** La clé de chaîne d’un groupe journaux (son id sans [PREFIXE]) — pour les « déclinés ». */
    fun station(g: GroupeEmissions): String? =
        if (g.id.startsWith(PREFIXE)) g.id.removePrefix(PREFIXE) else null
}
