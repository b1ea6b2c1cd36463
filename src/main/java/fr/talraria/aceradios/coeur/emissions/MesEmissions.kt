package fr.talraria.aceradios.coeur.emissions

/**
 * Composition de l'écran « mes émissions » : ce qui reste à écouter, les lignes
 * affichées, leur ordre, leurs blocs et leur déplacement.
 *
 * Fonctions pures.
 */
object MesEmissions {

    /**
     * Ce qui reste à écouter pour une émission suivie (0 = à jour) : les épisodes
     * restants si elle s'enchaîne, sinon 1 tant qu'un épisode reste non écouté, 0 sinon.
     */
    fun nonEcoutes(suivi: SuiviEmission, gardes: List<Episode>): Int =
        if (suivi.mode.enchaine) ChoixEpisode.restants(suivi, gardes)
        else if (ChoixEpisode.nonEcoute(suivi, gardes) != null) 1 else 0

    /**
     * Les lignes de « mes émissions » : chaque émission suivie résolue dans le catalogue,
     * avec son suivi et son épisode le mieux placé. Une émission disparue du catalogue
     * est écartée.
     */
    fun lignes(
        suivis: List<SuiviEmission>,
        trouver: (id: String) -> Emission?,
        copie: (id: String) -> CopieFlux,
        nomStation: (stationId: String) -> String? = { null },
    ): List<LigneMonEmission> = suivis.mapNotNull { suivi ->
        val emission = trouver(suivi.id) ?: return@mapNotNull null
        val gardes = copie(suivi.id).gardes
        LigneMonEmission(
            emission = emission,
            suivi = suivi,
            nonEcoutes = nonEcoutes(suivi, gardes),
            prochain = ChoixEpisode.choisir(suivi, gardes),
            dernierLe = gardes.mapNotNull { it.date }.maxOrNull(),
            nomStation = emission.station?.let(nomStation),
            recent = EnsembleJournaux.plusRecent(listOf(emission to gardes))?.episode,
        )
    }

    /**
     * L'ordre d'affichage. [TriMesEmissions.MON_ORDRE] garde l'ordre reçu (voir
     * [reordonner]). Les autres classements rendent une nouvelle liste triée, sans
     * toucher à celle reçue.
     */
    fun trier(lignes: List<LigneMonEmission>, tri: TriMesEmissions): List<LigneMonEmission> = when (tri) {
        TriMesEmissions.MON_ORDRE -> lignes
        TriMesEmissions.NOM -> lignes.sortedBy { cle(it.emission.nom) }
        TriMesEmissions.NOUVEAUTES -> lignes.sortedWith(
            compareByDescending<LigneMonEmission> { it.nonEcoutes > 0 }
                .thenByDescending { it.dernierLe ?: Long.MIN_VALUE }
                .thenBy { cle(it.emission.nom) },
        )
        // À l'intérieur d'une station, les émissions sont rangées par nom.
        TriMesEmissions.STATION -> lignes.sortedWith(
            compareBy<LigneMonEmission> { it.nomStation == null }
                .thenBy { cle(it.nomStation.orEmpty()) }
                .thenBy { cle(it.emission.nom) },
        )
    }

    /**
     * Les blocs qui seront affichés. Les membres des groupes définis par l'utilisateur
     * sont retirés du regroupement automatique (voir [elementsSansGroupe]) ; chaque
     * groupe n'apparaît qu'une fois. Chaque bloc prend la place du premier de ses
     * membres dans [lignes].
     */
    fun elements(
        lignes: List<LigneMonEmission>,
        groupesDefinis: List<InfoGroupe> = emptyList(),
    ): List<ElementMesEmissions> {
        val membresGroupes = groupesDefinis.flatMap { it.groupe.membres }.toSet()
        val groupes = groupesDefinis.associateBy { it.groupe.id }
        val groupesAffiches = HashSet<String>()
        val automatiques = elementsSansGroupe(
            lignes.filter { it.emission.id !in membresGroupes },
        )
        // With no defined groups nothing is filtered out, and the automatic blocks are already in
        // list order.
        if (groupesDefinis.isEmpty()) return automatiques

        val definis = lignes.mapNotNull { ligne ->
            val groupe = groupesDefinis.firstOrNull { ligne.emission.id in it.groupe.membres }
            // add returns false for the group's later members, so each group yields exactly one
            // block.
            if (groupe != null && groupesAffiches.add(groupe.groupe.id)) {
                ElementMesEmissions.Groupe(groupes.getValue(groupe.groupe.id))
            } else {
                null
            }
        }
        val position = lignes.map { it.emission.id }
        // sortedBy is stable, and each block is keyed by the earliest list position among its
        // emissions, so blocks follow the order of lignes. An id missing from lignes counts as
        // Int.MAX_VALUE, which pushes that block to the end.
        return (automatiques + definis).sortedBy { bloc ->
            bloc.emissionsLiees().minOf { id ->
                position.indexOf(id).takeIf { it >= 0 } ?: Int.MAX_VALUE
            }
        }
    }

    /**
     * Les journaux d'un même groupe forment un bloc dès qu'ils sont au moins deux ;
     * les autres lignes restent simples.
     */
    private fun elementsSansGroupe(lignes: List<LigneMonEmission>): List<ElementMesEmissions> {
        val journaux = lignes.filter { EnsembleJournaux.estJournal(it.emission) }
            .groupBy { EnsembleJournaux.groupe(it.emission) }
            // Un seul journal n'est pas un groupe.
            .filterValues { it.size >= 2 }
            .mapValues { (groupe, entrées) ->
                val nom = entrées.firstNotNullOfOrNull { ligne -> ligne.nomStation }
                val station = nom?.let { " $it" }.orEmpty()
                ElementMesEmissions.Journaux(
                    groupe = groupe,
                    titre = "Journaux$station",
                    lignes = entrées,
                    dernier = EnsembleJournaux.plusRecent(
                        entrées.map { it.emission to listOfNotNull(it.recent) },
                    ),
                )
            }
        val dejaAffiches = HashSet<String>()
        return lignes.mapNotNull { ligne ->
            // Un bloc de journaux n'apparaît qu'une fois, à la place de son premier membre.
            val groupe = if (EnsembleJournaux.estJournal(ligne.emission)) {
                // A journal whose group has only one member stays a simple line.
                EnsembleJournaux.groupe(ligne.emission).takeIf { it in journaux }
            } else {
                null
            }
            when {
                groupe == null -> ElementMesEmissions.Simple(ligne)
                // Only the first member of a block emits it; the later members produce nothing.
                dejaAffiches.add(groupe) -> journaux.getValue(groupe)
                else -> null
            }
        }
    }

    /** [id] monte ([decalage]<0) ou descend ([decalage]>0), butant aux extrémités. */
    fun deplacer(ordre: List<String>, id: String, decalage: Int): List<String> {
        val index = ordre.indexOf(id)
        // An unknown id or an empty list returns the list unchanged.
        if (index < 0 || decalage == 0) return ordre
        // Out-of-range shifts stop at the ends. Example: index 1 with -5 on four items gives 0.
        val cible = (index + decalage).coerceIn(0, ordre.lastIndex)
        if (cible == index) return ordre
        // Removing first shifts the later items, so cible is read in the shortened list. Example:
        // [a,b,c,d], b with +1 gives cible 2, which leads to [a,c,b,d].
        return ordre.toMutableList().apply { add(cible, removeAt(index)) }
    }

    /**
     * [ordre] appliqué à [suivis] : les émissions rangées d'abord dans l'ordre voulu,
     * les autres à la suite, dans leur ordre d'origine. Un identifiant de [ordre]
     * absent de [suivis] est ignoré.
     */
    fun reordonner(suivis: List<SuiviEmission>, ordre: List<String>): List<SuiviEmission> {
        val parId = suivis.associateBy { it.id }
        val ranges = ordre.mapNotNull(parId::get)
        // Unranked suivis keep their original relative order.
        val sansRang = suivis.filter { it.id !in ordre }
        return ranges + sansRang
    }

    private fun cle(texte: String): String = ClasseurEpisodes.normaliser(texte)
}
