package fr.talraria.aceradios.coeur.emissions

/**
 * Ensemble JOURNAUX : regroupe des émissions ayant le même rôle informatif.
 *
 * [plusRecent] choisit, parmi les journaux de l'ensemble, l'épisode le PLUS récent.
 */
object EnsembleJournaux {

    /** Combien de temps une synchronisation reste « fraîche » avant d'être relancée. */
    const val FRAICHEUR_S = 1200L

    /** Attente maximale, en millisecondes. */
    const val ATTENTE_MAX_MS = 3000L

    /** Délai à laisser passer après un échec avant de retenter la synchronisation. */
    private const val REPIT_S = 600L

    /** Un nom de journal : journal, journaux, flash ou info(s), en mot entier. */
    private val NOM_DE_JOURNAL = Regex("(^| )(journal|journaux|flash|infos?)( |$)")

    /** Un journal, comme balise programme (donnée) ou comme simple nom de dalle. **/
    fun estJournal(e: Emission): Boolean =
        e.genres.any { ClasseurEpisodes.normaliser(it) == "journal" } ||
            ClasseurEpisodes.normaliser(e.genre) == "journal" ||
            // Sans genre de journal, le NOM ne suffit que pour une lecture du dernier paru.
            e.lecture == LectureCatalogue.DERNIER &&
            NOM_DE_JOURNAL.containsMatchIn(RechercheEmissions.normaliser(e.nom))

    /**
     * L'épisode le plus récent parmi les [journaux] de l'ensemble. À date égale (ou sans
     * date), l'ordre des [journaux] puis celui de leurs épisodes départage.
     */
    fun plusRecent(
        journaux: List<Pair<Emission, List<Episode>>>,
    ): EpisodeDeJournal? =
        journaux.flatMapIndexed { idEmission, (emission, episodes) ->
            episodes.mapIndexed { idEpisode, e ->
                Triple(EpisodeDeJournal(emission, e), idEmission, idEpisode)
            }
        }.minWithOrNull(
            compareByDescending<Triple<EpisodeDeJournal, Int, Int>> { it.first.episode.date ?: Long.MIN_VALUE }
                .thenBy { it.second }
                .thenBy { it.third },
        )?.first

    /** L'émission et son épisode sont-ils à proposer à l'écoute ? Déjà écouté : non. **/
    fun aEcouter(c: EpisodeDeJournal, suivis: List<SuiviEmission>): Boolean =
        suivis.firstOrNull { it.id == c.emission.id }?.estDepasse(c.episode) != true

    /**
     * Plus de [FRAICHEUR_S] ont passé depuis la dernière synchronisation des journaux, et
     * plus de [REPIT_S] depuis le dernier échec.
     */
    fun aRafraichir(verifieLe: Long, echecLe: Long, maintenant: Long): Boolean =
        maintenant - verifieLe > FRAICHEUR_S && maintenant - echecLe > REPIT_S

    /** Le groupe d'un journal : sa station, ou son auteur à défaut, sinon son flux. **/
    fun groupe(e: Emission): String = e.station?.takeIf { it.isNotBlank() }
        ?: e.auteur?.let { RechercheEmissions.normaliser(it).takeIf { r -> r.isNotEmpty() } }
        ?: e.flux

    /**
     * L'ordre des émissions [suivies] après [courante], en ne gardant qu'une émission par
     * groupe et aucune du groupe de [courante]. Une émission sans groupe est toujours gardée.
     */
    fun ordreSuivantes(
        suivies: List<String>,
        courante: String?,
        groupeDe: (String) -> String?,
    ): List<String> {
        // Groups already used. HashSet.add returns true only on a group's first appearance, so a
        // group counts once. Seeding it with the group of courante drops every emission sharing
        // that group.
        val dejaEleves = HashSet<String>()
        // Le groupe en cours est déjà pris : aucune suivante ne le reprend.
        courante?.let(groupeDe)?.let(dejaEleves::add)
        // The order from RelaisEmission.ordreSuivantes is kept, so the first emission of each
        // group in that order wins. A null group skips the set and is always kept. For example,
        // with order A(g1), B(g1), C(no group), D(g2) and courante in g2, the result is A, C.
        return RelaisEmission.ordreSuivantes(suivies, courante)
            .filter { groupeDe(it)?.let(dejaEleves::add) ?: true }
    }
}
