package fr.talraria.aceradios.emissions

import android.util.Log
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.emissions.DecisionTuile
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.LancementTuile
import fr.talraria.aceradios.coeur.emissions.PropositionReprise
import fr.talraria.aceradios.coeur.emissions.RelaisEmission
import fr.talraria.aceradios.coeur.emissions.sansSon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Ce que la tuile de lancement propose. */
sealed interface ChoixTuile {
    data class Reprise(val emission: Emission, val proposition: PropositionReprise) : ChoixTuile
    data class Neuve(val emission: Emission) : ChoixTuile
    data class DernierParu(val episode: EpisodeAJouer) : ChoixTuile
    data class Radio(val station: Station) : ChoixTuile
    data object Rien : ChoixTuile

    companion object {
        /** Les émissions suivies, prises dans la liste perso ou sinon dans le catalogue, sans celles sans son. */
        fun suivies(app: RadiosApp): List<Emission> {
            // A followed id takes its entry from the personal list first, then from the catalogue;
            // ids found in neither are dropped, and the order of the followed list is kept.
            val perso = app.emissions.perso.liste.value
            val catalogue = app.catalogueEmissions.etat.value.catalogue
            return app.suivisEmissions.suivis.value
                .mapNotNull { perso.firstOrNull { emission -> emission.id == it.id } ?: catalogue?.emission(it.id) }
                .filterNot { it.sansSon }
        }

        /** Qui décide le lancement : la proposition de reprise l'emporte ; sinon une émission
         * neuve, puis le dernier épisode paru non écouté, puis une radio. [LancementTuile] tranche. */
        suspend fun decider(
            app: RadiosApp,
            emissions: List<Emission> = suivies(app),
        ): ChoixTuile {
            val reprise = withContext(Dispatchers.IO) { app.emissions.propositionReprise(null) }
                ?.let { proposition -> app.emissions.trouver(proposition.emission)?.let { it to proposition } }
            // A proposal only counts when its emission is found, so a non-null proposal always
            // comes with its emission.
            val (emissionReprise, proposition) = reprise ?: (null to null)
            // Sans reprise, on rafraîchit les journaux (un échec est ignoré) puis on attend leurs copies.
            if (proposition == null) {
                // The refresh only runs without a proposal, and a failed refresh still lets the
                // choice go on from the journals already there.
                runCatching { app.emissions.rafraichirJournaux() }
                withContext(Dispatchers.IO) { app.emissions.attendreCopies() }
            }
            // Each later candidate is looked up only when every earlier one is empty, so at most
            // one of them is non-null and the more costly lookups are skipped.
            val neuve = if (proposition != null) null
                else withContext(Dispatchers.IO) { app.emissions.premiereALancer() }
            val dernierParu =
                if (proposition != null || neuve != null) null
                else withContext(Dispatchers.IO) { app.emissions.dernierParuNonEcoute() }
            val radio = if (proposition != null || neuve != null || dernierParu != null) null
                else radioSansNouveaute(app, emissions)
            val tuile = LancementTuile.choisir(
                reprise = proposition != null,
                neuf = neuve != null,
                dernierParu = dernierParu != null,
                radio = radio != null,
            )
            // La décision est tracée : l'état lu et le verdict.
            journaliser(app, emissionReprise, neuve, dernierParu, radio, tuile)
            // Si le choix retenu n'a rien à montrer, la tuile retombe sur Rien.
            return when (tuile) {
                LancementTuile.REPRISE -> reprise?.let { (emission, propositionReprise) -> Reprise(emission, propositionReprise) }
                LancementTuile.NEUF -> neuve?.let(::Neuve)
                LancementTuile.DERNIER_PARU -> dernierParu?.let(ChoixTuile::DernierParu)
                LancementTuile.RADIO -> radio?.let(ChoixTuile::Radio)
                LancementTuile.RIEN -> null
            } ?: Rien
        }

        /** La décision, écrite dans le journal : bilan des entrées et verdict. */
        private fun journaliser(
            app: RadiosApp,
            reprise: Emission?,
            neuve: Emission?,
            dernierParu: EpisodeAJouer?,
            radio: Station?,
            choix: LancementTuile,
        ) {
            // A failure while building or writing the log line is swallowed, so logging never
            // changes the choice.
            runCatching {
                val bilan = DecisionTuile.bilan(
                    app.suivisEmissions.suivis.value.size,
                    app.emissions.entreesTuile(),
                )
                Log.i(
                    "TuileEmissions",
                    DecisionTuile.ligne(
                        bilan,
                        reprise?.nom,
                        neuve?.nom,
                        dernierParu?.emission?.nom,
                        radio?.nom,
                        choix,
                    ),
                )
            }
        }

        /** La radio de la tuile quand il n'y a rien de neuf : [RelaisEmission] choisit à partir de
         * la station de la prochaine émission suivie, des favoris et de la dernière écoutée,
         * parmi les stations disponibles du catalogue. */
        private fun radioSansNouveaute(app: RadiosApp, emissions: List<Emission>): Station? {
            val catalogue = app.catalogue.catalogue ?: return null
            // Only the first emission gives the next station, so an empty list passes null.
            val prochaine = emissions.firstOrNull()?.station
            val id = RelaisEmission.stationAttente(
                stationEmission = prochaine,
                favoris = app.reglages.favoris.value.toList(),
                derniere = app.reglages.derniere.value?.id,
            ) { catalogue.station(it)?.disponible == true }
            return id?.let(catalogue::station)
        }
    }
}
