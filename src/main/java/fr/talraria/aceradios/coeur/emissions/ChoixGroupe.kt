/*
 * Picks what to play next from a group of programmes. aLire gives one Exemplaire to each kept
 * episode of each member and groups copies into clusters through GrappesCopies. It then removes
 * any cluster with a copy its member has already passed, and sorts the rest by the newest date in
 * each cluster. choisir, restants and suivant each rebuild that list on every call.
 * anciensANePasLire returns updated follow states in the order of membres.
 */
package fr.talraria.aceradios.coeur.emissions

/**
 * L'épisode d'un groupe à écouter. Les copies d'un même épisode chez plusieurs membres ne comptent
 * qu'une fois ([GrappesCopies]) ; une grappe est écoutée dès qu'une de ses copies est dépassée pour son
 * membre. Mode [ModeGroupe.DERNIER] : le plus récent d'abord ; [ModeGroupe.TOUS] : du plus ancien au
 * plus récent.
 */
object ChoixGroupe {

    /** Les grappes encore à écouter, dans l'ordre de lecture du mode. */
    private fun aLire(g: GroupeEmissions, membres: List<MembreGroupe>, refus: Set<String>): List<List<Exemplaire>> {
        // The index i records each member's position in membres alongside the episode.
        val exemplaires = membres.flatMapIndexed { i, m -> m.gardes.map { Exemplaire(i, m, it) } }
        // refus is passed on to GrappesCopies.grappes.
        val restent = GrappesCopies.grappes(exemplaires, refus)
            .filter { grappe -> grappe.none { it.membre.suivi.estDepasse(it.episode) } }
        // Un épisode sans date passe après les datés, dans les deux modes.
        val date = { grappe: List<Exemplaire> -> grappe.mapNotNull { it.episode.date }.maxOrNull() }
        return when (g.mode) {
            // Long.MIN_VALUE and Long.MAX_VALUE stand in for a missing date, which puts undated
            // clusters last in both sort directions.
            ModeGroupe.DERNIER -> restent.sortedByDescending { date(it) ?: Long.MIN_VALUE }
            ModeGroupe.TOUS -> restent.sortedBy { date(it) ?: Long.MAX_VALUE }
        }
    }

    /**
     * The first copy of the cluster is the one played, and the other copies are passed along with
     * it.
     */
    private fun rendu(grappe: List<Exemplaire>) = EpisodeDeGroupe(grappe.first(), grappe.drop(1))

    /** Le prochain épisode du groupe, ou null s'il n'y a plus rien à écouter. */
    fun choisir(g: GroupeEmissions, membres: List<MembreGroupe>, refus: Set<String>): EpisodeDeGroupe? =
        aLire(g, membres, refus).firstOrNull()?.let(::rendu)

    /** Combien d'épisodes du groupe restent à écouter. */
    fun restants(g: GroupeEmissions, membres: List<MembreGroupe>, refus: Set<String>): Int =
        aLire(g, membres, refus).size

    /** L'épisode à écouter après [courant] : le premier à lire hors de la grappe de [courant]. */
    fun suivant(g: GroupeEmissions, membres: List<MembreGroupe>, courant: Exemplaire, refus: Set<String>): EpisodeDeGroupe? =
        aLire(g, membres, refus)
            .firstOrNull { grappe -> grappe.none { it.membre.emission.id == courant.membre.emission.id && it.episode.id == courant.episode.id } }
            ?.let(::rendu)

    /**
     * Les suivis des membres, rangés comme [membres] : en mode [ModeGroupe.DERNIER], les épisodes plus
     * anciens que le plus récent du groupe sont dépassés ; en mode [ModeGroupe.TOUS], rien ne change.
     */
    fun anciensANePasLire(g: GroupeEmissions, membres: List<MembreGroupe>): List<SuiviEmission> {
        // Takes the newest date among the kept episodes of all members.
        val recent = membres.flatMap { it.gardes }.mapNotNull { it.date }.maxOrNull()
        // In TOUS mode, or when no episode has a date, the follow states are returned unchanged.
        if (g.mode != ModeGroupe.DERNIER || recent == null) return membres.map { it.suivi }
        return membres.map { it.suivi.depasserAvant(recent) }
    }
}
