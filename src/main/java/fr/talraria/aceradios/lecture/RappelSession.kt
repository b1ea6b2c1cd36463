package fr.talraria.aceradios.lecture

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.content.IntentCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.Bibliotheque
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.EnCours
import fr.talraria.aceradios.coeur.NouveautesCatalogue
import fr.talraria.aceradios.coeur.Reprise
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TitreAime
import fr.talraria.aceradios.emissions.EpisodeAJouer
import fr.talraria.aceradios.getRadios
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException

/**
 * Les rappels de la session Media3 : boutons média, commandes personnalisées,
 * navigation Android Auto et reprise de lecture.
 */
@OptIn(UnstableApi::class)
class RappelSession(
    private val svc: LectureService,
) : MediaLibraryService.MediaLibrarySession.Callback {
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onMediaButtonEvent(
        session: MediaSession,
        controllerInfo: MediaSession.ControllerInfo,
        intent: Intent,
    ): Boolean {
        // Appuyer sur un bouton média est un geste de l'utilisateur.
        val evenement =
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_KEY_EVENT, KeyEvent::class.java) ?: return false
        // Only key-down counts as a gesture, so one press is noted once, not twice.
        if (evenement.action == KeyEvent.ACTION_DOWN) GestesUtilisateur.noter()
        when (evenement.keyCode) {
            // « Suivant » : même garde que le bouton du panneau ; la touche est consommée
            // même quand aucun suivant n'est proposé.
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                // Only a fresh press of Next acts. The repeatCount check stops a held key from
                // skipping several stations, and the key-up event does nothing.
                if (evenement.action == KeyEvent.ACTION_DOWN &&
                    evenement.repeatCount == 0 &&
                    svc.suivant.propose
                ) {
                    svc.suivanteDemandee()
                }
                // The Next key is consumed on both down and up, even when no next is offered, so
                // the session's default skip never runs.
                return true
            }
            else -> return false
        }
    }

    override fun onPlayerCommandRequest(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        playerCommand: Int,
    ): Int {
        // Toute commande joueur compte comme un geste de l'utilisateur.
        GestesUtilisateur.noter()
        return SessionResult.RESULT_SUCCESS
    }

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): MediaSession.ConnectionResult =
        MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(svc.suivant.commandesSession())
            .setAvailablePlayerCommands(svc.suivant.commandesJoueur())
            .setCustomLayout(svc.boutonsVoiture())
            .build()

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> {
        GestesUtilisateur.noter()
        // Read once before any branch runs, so "like" uses the station that was current when the
        // command arrived.
        val station = svc.stationCourante
        when {
            // Le signalement répond par un message et ne rafraîchit pas les boutons.
            customCommand.customAction == LectureService.SIGNALER_PUB.customAction ->
                return svc.scope.future {
                    // This branch returns here, so majBoutons at the end never runs for a report.
                    // The message goes back in the result bundle under "message".
                    val n = svc.episodes.signalerPub()
                    SessionResult(SessionResult.RESULT_SUCCESS, Bundle().apply { putString("message", n) })
                }
            // Les boutons d'un podcast.
            customCommand.customAction == LectureService.AVANCER_30.customAction -> svc.episodes.avancer()
            customCommand.customAction == LectureService.PASSER_PUB.customAction -> svc.episodes.passerPub()
            customCommand.customAction == LectureService.REECOUTER_PUB.customAction -> svc.pubsEpisode.reecouter()
            customCommand.customAction == LectureService.PAS_UNE_PUB.customAction -> svc.pubsEpisode.pasUnePub()
            customCommand.customAction == LectureService.MINUTERIE_PLUS.customAction ->
                svc.minuterie.commande(-2)
            customCommand.customAction == LectureService.MINUTERIE_ANNULER.customAction ->
                svc.minuterie.commande(0)
            customCommand.customAction == LectureService.AIMER.customAction -> {
                // Le titre vient des extras de la commande s'ils en portent un, sinon du titre
                // courant de la station, s'il est affiché.
                val choix = customCommand.customExtras
                // The player's title is used only if it belongs to this station and is visible.
                val titreCourant = EtatLecture.titre.value
                    ?.takeIf { it.stationId == station?.id }
                    ?.titre?.takeIf {
                        EtatLecture.affichage.value.titreVisible(it.cle)
                    }
                // A blank "titre" extra counts as absent, so the current title is used instead.
                val pris = choix.getString("titre")?.takeIf { it.isNotBlank() }
                // The current cover is kept only when the extras name the same title. Another
                // track never gets this track's cover.
                val titre = pris?.let {
                    Titre(
                        artiste = choix.getString("artiste").orEmpty(),
                        titre = it,
                        pochette = titreCourant?.takeIf { c -> c.titre == pris }?.pochette,
                    )
                } ?: titreCourant
                // With no station or no title, nothing is toggled. The command still succeeds.
                if (station != null && titre != null) {
                    // The jacket wins over the title's own cover only when its key matches this
                    // title. Its URL goes through Adresses.httpsPublique first.
                    val jaquetteCourante = EtatLecture.jaquette.value
                        ?.takeIf { it.cle == titre.cle }?.jaquette?.url
                    getRadios(svc).aimes.basculer(
                        TitreAime(
                            artiste = titre.artiste,
                            titre = titre.titre,
                            stationId = station.id,
                            stationNom = station.nom,
                            le = System.currentTimeMillis() / 1000,
                            jaquette = jaquetteCourante?.let { Adresses.httpsPublique(it) } ?: titre.pochette,
                        ),
                    )
                }
            }
            // « Suivant » : même garde que le bouton média.
            customCommand.customAction == LectureService.SUIVANTE.customAction -> {
                if (svc.suivant.propose) svc.suivanteDemandee()
            }
            // « Plus tard » : seulement quand l'épisode en cours est reportable.
            customCommand.customAction == LectureService.PLUS_TARD.customAction -> {
                val reportable = EtatLecture.reportable.value
                if (reportable) svc.episodes.plusTard()
            }
            // « Écouter mes favoris » : passe à la station suivante.
            customCommand.customAction == LectureService.ECOUTER_FAVORIS.customAction ->
                svc.stationSuivante()
            // Le réveil arme un fondu d'entrée d'une minute.
            customCommand.customAction == LectureService.REVEIL.customAction ->
                svc.fonduEntree.armer(60000L)
            // Demande d'un épisode précis ; l'émission et ses options viennent des arguments.
            customCommand.customAction == LectureService.ECOUTER_EPISODE.customAction -> {
                val slug = args.getString("emission")
                if (slug != null) {
                    svc.episodes.demander(
                        slug,
                        args.getString("episode_voulu"),
                        args.getBoolean("depuis_debut"),
                        args.getBoolean("immediat"),
                    )
                }
            }
        }
        // Runs after every other command, including ones whose guard did nothing and unknown
        // actions. Those still get RESULT_SUCCESS.
        svc.majBoutons()
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    // --- Navigation Android Auto (arborescence + recherche vocale) -----------------------

    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> =
        Futures.immediateFuture(LibraryResult.ofItem(svc.versMediaItem(Bibliotheque.racine()), params))

    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = svc.scope.future {
        val radios = getRadios(svc)
        // The cache is loaded first, so the network refresh only happens when even the cache is
        // empty.
        radios.catalogue.chargerCache()
        // Sans catalogue en cache, on tente une actualisation sans l'attendre plus de 8 s ;
        // elle se poursuit au-delà.
        if (radios.catalogue.catalogue == null) {
            // Launched in the service scope, not as a child of this future, so the timeout only
            // stops the waiting. runCatching keeps a failed refresh from failing the browse.
            val job = svc.scope.launch { runCatching { radios.catalogue.actualiser() } }
            withTimeoutOrNull(8000) { job.join() }
        }
        // Read again after the wait: if the refresh ended within 8 s its catalogue is used.
        // Otherwise this may still be null.
        val catalogue = radios.catalogue.catalogue

        val favoris = radios.reglages.favoris.value
        val recentes = radios.reglages.recentes.value
        val reprise = repriseVoiture(catalogue)
        val absentes = radios.reglages.nomsAbsentes(catalogue).toList()
        // Les abonnements aux podcasts.
        val abonnements = svc.entreesAuto.emissions()
        // Les nouveautés du catalogue, lues dans ce que le dépôt a déjà.
        val nouveautes = NouveautesCatalogue.nouvelles(
            radios.nouveautes.changements.value,
            System.currentTimeMillis() / 1000,
        )
        val brutes =
            Bibliotheque.enfants(parentId, catalogue, favoris, recentes, reprise, absentes, nouveautes, abonnements)
        // Shadows the page parameter. Only this page's stations get a current-title request.
        val page = Bibliotheque.page(brutes, page, pageSize)

        // Les titres en cours des stations de la page : on attend leur demande au plus 1,5 s.
        val ids = page.mapNotNull { n -> Bibliotheque.stationDe(n.id) }
        if (ids.isNotEmpty()) {
            // Same pattern as the refresh: the request keeps going past 1.5 s and later results
            // land in enCours.titres.
            val job = svc.scope.launch { radios.enCours.demander(ids) }
            withTimeoutOrNull(1500) { job.join() }
        }

        val titres = radios.enCours.titres.value
        val maintenant = System.currentTimeMillis() / 1000
        val courant = EtatLecture.titre.value
        // Le libellé d'une station : son titre joué par le lecteur d'abord, sinon le titre
        // en cours donné par le site.
        val items = page.map { noeud ->
            val id = Bibliotheque.stationDe(noeud.id)
            // Non-station nodes get no label. For a station, the player's own title wins, with no
            // start time given. Otherwise the site's entry is used, falling back to the year from
            // morceaux when it lacks one.
            val t = when {
                id == null -> null
                else -> courant
                    ?.takeIf { it.stationId == id }
                    ?.let { c ->
                        EnCours.libelle(
                            c.titre.artiste, c.titre.titre, null,
                            maintenant,
                            radios.morceaux.infos(c.titre.artiste, c.titre.titre)?.annee,
                        )
                    }
                    ?: titres[id]?.let { e ->
                        EnCours.libelle(
                            e.artiste, e.titre, e.depuis, maintenant,
                            e.annee ?: radios.morceaux.infos(e.artiste, e.titre)?.annee,
                        )
                    }
            }
            // The node is copied only when a label exists, so nodes without one keep their
            // catalogue label.
            if (t == null) svc.versMediaItem(noeud)
            else svc.versMediaItem(noeud.copy(sousTitre = t))
        }
        LibraryResult.ofItemList(items, params)
    }

    override fun onGetItem(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String,
    ): ListenableFuture<LibraryResult<MediaItem>> = svc.scope.future {
        getRadios(svc).catalogue.chargerCache()
        val noeud = Bibliotheque.element(mediaId, getRadios(svc).catalogue.catalogue)
        // An id unknown to the catalogue, or a null catalogue, answers RESULT_ERROR_BAD_VALUE.
        noeud?.let { LibraryResult.ofItem(svc.versMediaItem(it), null) }
            ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
    }

    override fun onSearch(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<Void>> = svc.scope.future {
        val radios = getRadios(svc)
        radios.catalogue.chargerCache()
        val catalogue = radios.catalogue.catalogue
        // La recherche des titres diffusés a 2 s pour répondre ; passé ce délai, les stations
        // sont cherchées sans elle.
        val musiques = svc.scope.async { radios.rechercheTitres.chercher(query) }
        // After 2 s, stations are searched without broadcast titles. The search keeps running in
        // the service scope.
        val titres = withTimeoutOrNull(2000) { musiques.await() } ?: emptyMap()
        val stations = Bibliotheque.chercher(
            catalogue,
            query,
            diffusions = titres,
            favoris = radios.reglages.favoris.value,
        )
        val noeuds = stations
            .mapNotNull { s -> Bibliotheque.element(Bibliotheque.idStation(s.id), catalogue) }
        val items = noeuds.map { svc.versMediaItem(it) }
        // Stored before the notification so that onGetSearchResult, called after it, finds the
        // items.
        svc.recherches.put(query, items)
        session.notifySearchResultChanged(browser, query, items.size, params)
        LibraryResult.ofVoid()
    }

    override fun onGetSearchResult(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        // A query never searched, or no longer stored, returns an empty page.
        val tout = svc.recherches.get(query) ?: emptyList()
        return Futures.immediateFuture(LibraryResult.ofItemList(Bibliotheque.page(tout, page, pageSize), params))
    }

    /** Reprise voiture : la dernière écoute mémorisée, retrouvée dans le catalogue. */
    private fun repriseVoiture(c: Catalogue?): Station? =
        Reprise.station(getRadios(svc).reglages.derniere.value, c)

    // Reprise de lecture demandée par le système : l'épisode proposé à la reprise s'il y en a
    // un, sinon la dernière station écoutée.
    override fun onPlaybackResumption(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = svc.scope.future {
        val radios = getRadios(svc)
        DemarrageLecture.toucher("reprise de la dernière écoute")
        radios.catalogue.chargerCache()

        val proposition = radios.emissions.propositionReprise(radios.reglages.derniere.value?.le)
        val epReprise = proposition?.let { p ->
            radios.emissions.trouver(p.emission)?.let { emission ->
                EpisodeAJouer(
                    emission = emission,
                    episode = p.episode,
                    // Un épisode suivant repart du début ; sinon, de la position suivie.
                    positionMs = if (p.suivant) 0L
                    else radios.suivisEmissions.suivi(p.emission)?.reprise(p.episode) ?: 0L,
                )
            }
        }
        if (epReprise != null) {
            MediaSession.MediaItemsWithStartPosition(
                listOf(svc.episodes.item(epReprise)),
                0,
                C.TIME_UNSET,
            )
        } else {
            // With no resumable episode and no last station, the IOException fails the returned
            // future.
            val station = Reprise.station(radios.reglages.derniere.value, radios.catalogue.catalogue)
                ?: throw IOException("aucune dernière écoute")
            // L'item porte l'id nu de la station ; le service le résout avant la lecture.
            val item = MediaItem.Builder().setMediaId(station.id).build()
            MediaSession.MediaItemsWithStartPosition(
                listOf(svc.resoudre(item)),
                0,
                C.TIME_UNSET,
            )
        }
    }

    // Chaque élément demandé est résolu par le service, l'un après l'autre, avant d'aller au joueur.
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: MutableList<MediaItem>,
    ): ListenableFuture<MutableList<MediaItem>> = svc.scope.future {
        DemarrageLecture.toucher("station demandée : ${mediaItems.joinToString {
            it.mediaId
        }}")
        // map runs inside the coroutine, so items are resolved one after another and keep the
        // order they were requested in.
        mediaItems.map { svc.resoudre(it) }.toMutableList()
    }
}
