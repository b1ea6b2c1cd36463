package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.ChoixGroupe
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.EpisodeDeGroupe
import fr.talraria.aceradios.coeur.emissions.EtatGroupes
import fr.talraria.aceradios.coeur.emissions.Exemplaire
import fr.talraria.aceradios.coeur.emissions.GrappesCopies
import fr.talraria.aceradios.coeur.emissions.GroupeEmissions
import fr.talraria.aceradios.coeur.emissions.InfoGroupe
import fr.talraria.aceradios.coeur.emissions.LectureCatalogue
import fr.talraria.aceradios.coeur.emissions.LigneMonEmission
import fr.talraria.aceradios.coeur.emissions.MarquageCopies
import fr.talraria.aceradios.coeur.emissions.MasqueReportes
import fr.talraria.aceradios.coeur.emissions.MembreGroupe
import fr.talraria.aceradios.coeur.emissions.RefEpisode
import fr.talraria.aceradios.coeur.emissions.ReglesEpisodes
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import kotlin.math.abs

/** Les opérations sur les groupes d'émissions : résoudre, choisir, passer au suivant, marquer les copies. */
class ServiceGroupes(
    /** Expose le dépôt des groupes et des refus. */
    val depot: DepotGroupes,
    private val suivis: DepotSuivis,
    private val gardesDe: (idEmission: String) -> List<Episode>,
    private val trouver: (emissionId: String) -> Emission?,
    private val aJouer: (Emission, SuiviEmission, Episode) -> EpisodeAJouer?
) {
    /** La dernière position sondée (émission, épisode, ms), pour ne sonder qu'avec parcimonie. */
    private var derniere: Triple<String, String, Long>? = null

    // --- Grappe -----------------------------------------------------------------------------

    private val refus: Set<String> get() = depot.etat.value.refus

    fun groupe(id: String): GroupeEmissions? = depot.groupe(id)
    fun groupeDe(emissionId: String): GroupeEmissions? = depot.etat.value.groupeDe(emissionId)

    /** L'émission qui représente un groupe : son nom, et la première image trouvée parmi ses membres. */
    fun emission(g: GroupeEmissions): Emission = Emission(
        g.id, g.nom, null, "groupe", "",
        g.membres.firstNotNullOfOrNull { trouver(it)?.image },
        LectureCatalogue.DERNIER, ReglesEpisodes())

    /** Les membres résolus : émission, suivi masqué des reportés, épisodes gardés. */
    fun membres(g: GroupeEmissions, masque: List<RefEpisode> = emptyList()): List<MembreGroupe> =
        g.membres.mapNotNull { id ->
            val emission = trouver(id) ?: return@mapNotNull null
            // Members with an unknown emission or no stored suivi are dropped, so positions in the
            // result need not match g.membres.
            val suivi = suivis.suivi(id) ?: return@mapNotNull null
            MembreGroupe(
                emission = emission,
                suivi = MasqueReportes.masquer(suivi, masque),
                gardes = gardesDe(id)
            )
        }

    /** L'épisode choisi pour le groupe. */
    fun choisir(g: GroupeEmissions): EpisodeDeGroupe? = ChoixGroupe.choisir(g, membres(g), refus)

    /** Dépasse les anciens puis prépare l'épisode choisi ; le suivi enregistré du membre prime s'il existe. */
    fun preparer(g: GroupeEmissions): EpisodeAJouer? {
        // Les suivis que le choix fait avancer sont enregistrés avant de choisir.
        depasserLesAnciens(g)
        val choisi = choisir(g) ?: return null
        // Depassing may have just rewritten suivis, so the store is read again here. The member's
        // suivi is only a fallback.
        return aJouer(choisi.emission, suivis.suivi(choisi.emission.id) ?: choisi.gardee.membre.suivi, choisi.episode)
    }

    private fun depasserLesAnciens(g: GroupeEmissions) {
        val membres = membres(g)
        // The returned suivis are matched to members by index, so this must be the same list
        // passed in. Only suivis that differ from the member's current one are written back.
        ChoixGroupe.anciensANePasLire(g, membres).forEachIndexed { i, s ->
            if (s != membres[i].suivi) suivis.remettre(s)
        }
    }

    /** L'épisode qui suit, dans le groupe, l'épisode donné de cette émission. */
    fun suivant(emissionId: String, episodeId: String, masque: List<RefEpisode> = emptyList()): EpisodeAJouer? {
        val g = groupeDe(emissionId) ?: return null
        val membres = membres(g, masque)
        // This index refers to the filtered, masked member list, which is the list ChoixGroupe
        // receives.
        val i = membres.indexOfFirst { it.emission.id == emissionId }
        if (i < 0) return null
        val episode = membres[i].gardes.firstOrNull { it.id == episodeId } ?: return null
        val suivant = ChoixGroupe.suivant(g, membres, Exemplaire(i, membres[i], episode), refus) ?: return null
        // The stored suivi is preferred because the member's suivi may carry the masque. The
        // member's copy is used only when the store has none.
        return aJouer(suivant.emission, suivis.suivi(suivant.emission.id) ?: suivant.gardee.membre.suivi, suivant.episode)
    }

    // --- Vitrine ----------------------------------------------------------------------------

    /** La vitrine d'un groupe ; null si moins de deux de ses membres figurent dans les lignes. */
    fun info(g: GroupeEmissions, lignes: List<LigneMonEmission>): InfoGroupe? {
        // Lines follow the group's member order. Only the first line per member counts, and
        // members without a line are skipped.
        val lignesDuGroupe = g.membres.mapNotNull { id -> lignes.firstOrNull { it.emission.id == id } }
        if (lignesDuGroupe.size < 2) return null
        val membres = membres(g)
        return InfoGroupe(
            groupe = g,
            lignes = lignesDuGroupe,
            prochain = ChoixGroupe.choisir(g, membres, refus),
            restants = ChoixGroupe.restants(g, membres, refus)
        )
    }

    /** Les vitrines de tous les groupes, sans ceux qui ont moins de deux lignes. */
    fun infos(lignes: List<LigneMonEmission>): List<InfoGroupe> =
        depot.etat.value.groupes.mapNotNull { info(it, lignes) }

    // --- Marquage ---------------------------------------------------------------------------

    /** Une copie a été écoutée jusqu'au bout : rattrapage de ses jumelles. */
    fun copiesEcoutees(emissionId: String, episode: Episode) {
        // All stored suivis are searched, not only those of the emission's group.
        MarquageCopies.termine(emissionId, episode, sources(), refus)
            .forEach { suivis.remettre(it) }
    }

    /** La position suit dans une copie : rattrapage des jumelles, sondé avec parcimonie. */
    fun positionSuit(emissionId: String, episodeId: String, positionMs: Long, dureeTotaleMs: Long?) {
        // Emissions outside any group are never probed and do not update the last position.
        val g = groupeDe(emissionId) ?: return
        // Ne sonder les jumelles que si la position a bougé d'au moins PAS_POSITION_MS.
        val dernière = derniere
        if (dernière != null) {
            val (e, ep, pos) = dernière
            // Probing is skipped only for the same emission and episode within PAS_POSITION_MS.
            // From 60_000, a position of 85_000 is skipped, but 90_000 or a jump back to 20_000
            // probes again.
            if (e == emissionId && ep == episodeId && abs(positionMs - pos) < PAS_POSITION_MS) return
        }
        // The position is recorded before the episode lookup, so a position whose episode is not
        // among the kept ones still counts as probed.
        derniere = Triple(emissionId, episodeId, positionMs)
        val episode = gardesDe(emissionId).firstOrNull { it.id == episodeId } ?: return
        // Unlike the finished-episode case, sources are restricted to the group's members.
        MarquageCopies.position(emissionId, episode, positionMs, dureeTotaleMs,
            sources(g.membres.toSet()), g.membres.toSet(), refus)
            .forEach { suivis.remettre(it) }
    }

    // --- Mon émission : associations ---------------------------------------------------------

    /** Les émissions où cet épisode a aussi une copie, sans doublon. */
    fun aussiDans(emissionId: String, episode: Episode): List<Emission> =
        MarquageCopies.copiesDe(emissionId, episode, sources(), refus)
            .map { it.first.emission }.distinctBy { it.id }

    /** La paire n'est pas le même épisode : le refus est confié au dépôt. */
    fun pasLeMemeEpisode(episode: Episode, autre: Episode) {
        depot.refuser(GrappesCopies.cleRefus(episode, autre))
    }

    /** Cette paire a-t-elle déjà été marquée « pas le même épisode » ? */
    fun estRefuse(episode: Episode, autre: Episode): Boolean =
        GrappesCopies.cleRefus(episode, autre) in refus

    /** Les copies non refusées d'un épisode, avec l'émission où chacune se trouve. */
    fun copies(emissionId: String, episode: Episode): List<Pair<Emission, Episode>> =
        MarquageCopies.copiesDe(emissionId, episode, sources(), refus)
            .map { it.first.emission to it.second }

    /** Les sources d'écoute, optionnellement restreintes à des émissions. */
    private fun sources(parmi: Set<String>? = null): List<MarquageCopies.Source> =
        suivis.suivis.value.filter { parmi == null || it.id in parmi }
            .mapNotNull { suivi ->
                trouver(suivi.id)?.let { MarquageCopies.Source(it, suivi, gardesDe(suivi.id)) }
            }

    private companion object {
        /** L'écart minimal de position avant de sonder à nouveau les jumelles. */
        const val PAS_POSITION_MS = 30_000L
    }
}
