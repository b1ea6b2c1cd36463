package fr.talraria.aceradios.lecture

import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.extractor.metadata.icy.IcyInfo

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Publicites
import fr.talraria.aceradios.coeur.Reprise
import fr.talraria.aceradios.coeur.SignalPub
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission

/**
 * Réagit aux changements du lecteur de lecture — changement de piste, lecture en cours,
 * métadonnées (Icy), détection de pubs et erreurs — et met à jour l'interface et les états
 * observables.
 */
internal class EcouteurLecteur(private val svc: LectureService) : Player.Listener {

    override fun onEvents(player: Player, events: Player.Events) {
        // Suivant et « écouter plus tard » sont recalculés à chaque changement de timeline ou de morceau.
        if (events.containsAny(Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION)) {
            svc.suivant.maj()
            svc.plusTard.maj()
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val id = mediaItem?.mediaId
        svc.bascule.surTransition(id)
        svc.relais.surTransition(id)
        TracesSuivant.etape("changement de morceau")
        if (id == null) {
            // A null media id means nothing is queued, so title tracking, broadcasts and episode
            // ads are all stopped.
            svc.suivi.arreter(); svc.emissions.arreter(); svc.pubsEpisode.arreter(); return
        }
        if (MediaIdEmission.estEmission(id)) {
            // Episode ids are handed to the episode logic alone and never go through the station
            // start below.
            svc.episodes.surTransition(mediaItem); return
        }
        svc.episodes.surStation(id)
        // A transition back to the station already followed returns here, so its title tracking,
        // broadcasts and listening record are not restarted.
        if (id == svc.suivi.stationId) return  // même station : rien à redémarrer
        svc.bascule.nouvelleEcoute()
        svc.passageVersRadio(svc.player)
        // Station déjà préchargée : on la promeut plutôt que de la redémarrer.
        if (svc.precharge.stationPrechargee == id) {
            svc.getRadios().catalogue.catalogue?.station(id)?.let { prochaine ->
                if (svc.promouvoirDepuisListe(prochaine)) return
            }
        }
        // Sans catalogue, la dernière écoute mémorisée permet de reprendre la même station.
        val catalogue = svc.getRadios().catalogue.catalogue
        val station = catalogue?.station(id) ?: Reprise.station(
            svc.getRadios().reglages.derniere.value?.takeIf { it.id == id && catalogue == null }, null)
        if (station == null) {
            svc.suivi.arreter(); svc.emissions.arreter(); return
        }
        demarrerStation(station, mediaItem)
    }

    private fun demarrerStation(s: Station, mediaItem: MediaItem?) {
        // Passage à la station
        val differe = DemarrageLecture.ordre()
        differe.essentiel("état de la station") {
            EtatLecture.erreur.value = null
            svc.stationCourante = s
            EtatLecture.reconnaissance.value = null
            CaptureAudio.vider()
            svc.aJoue = false; svc.debutCoupure = 0L; svc.essai = 0
            svc.relance?.cancel()
        }
        differe.essentiel("sourdine et son d'attente") {
            svc.machine.ecouterMaintenant()
            svc.machine.connexion(svc.maintenantMs(), s.prerollS)
            svc.appliquerAttente()
        }
        differe.apres("préchargement libéré") { svc.precharge.liberer() }
        differe.apres("dernière écoute") {
            svc.getRadios().reglages.noterRecente(s.id)
            svc.getRadios().reglages.noterDerniere(
                Reprise.noter(s, mediaItem?.localConfiguration?.uri?.toString(), System.currentTimeMillis() / 1000))
        }
        differe.apres("suivi des titres") { svc.suivi.demarrer(s) }
        differe.apres("émissions") { svc.emissions.demarrer(s) }
        differe.apres("préchargement de la suivante") { svc.precharge.declencher() }
        differe.apres("historique d'écoute") {
            // A station started while paused suspends tracking instead of opening a listening
            // record, which onPlayWhenReadyChanged opens on the next play.
            if (!svc.player.playWhenReady) svc.suivi.suspendre() else svc.getRadios().ecoutes.debut(s.id)
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        svc.episodes.surDiscontinuite(oldPosition, reason)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!playWhenReady) {
            svc.episodes.sauverPosition()
            svc.getRadios().synchroPodcasts.arreter()
        }
        if (!playWhenReady) {
            // Libère le préchargement et l'ancienne lecture pendant la pause.
            svc.precharge.liberer(); svc.arreterAncienne(); DemarrageLecture.arret()
        }
        // Une pause demandée par l'utilisateur annule la minuterie de sommeil, sauf si la
        // pause vient de la minuterie elle-même (pauseParMinuterie).
        if (!playWhenReady && !svc.minuterie.pauseParMinuterie &&
            reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
            svc.minuterie.annuler()
        }
        // Historique d'écoute : une écoute = du play au stop. On la clôt sur une pause et on la
        // rouvre sur un play, si la station en cours est bien le média lu.
        if (!playWhenReady) {
            svc.getRadios().ecoutes.fin()
        } else {
            svc.stationCourante?.takeIf { svc.player.currentMediaItem?.mediaId == it.id }
                ?.let { svc.getRadios().ecoutes.debut(it.id) }
        }
        if (playWhenReady) {
            svc.suivi.reprendre()
            svc.identification.demarrer()
            svc.extraits.demarrer()
        } else {
            svc.identification.arreter()
            svc.extraits.arreter()
            svc.suivi.suspendre()
            svc.relance?.cancel()
            svc.bascule.nouvelleEcoute()
            svc.machine.ecouterMaintenant()
            svc.appliquerAttente()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The ad proposal is cleared on idle or end for episodes and stations alike, before the
        // episode branch returns.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            svc.pubsEpisode.proposition(null)
        }
        // Episodes only record end and ready here. Stations continue below to buffering and resume
        // handling.
        if (MediaIdEmission.estEmission(svc.player.currentMediaItem?.mediaId)) {
            if (playbackState == Player.STATE_ENDED) svc.episodes.surFin()
            if (playbackState == Player.STATE_READY) svc.episodes.etape("prêt")
            return
        }
        when (playbackState) {
            Player.STATE_BUFFERING -> svc.bascule.surTampon()
            Player.STATE_READY -> {
                // Recalage de la synchro une fois la lecture prête, avant tout le reste.
                RecalageSynchro.surPret(svc.player, svc.getRadios().synchroPodcasts.synchro)
                // Reaching READY clears the cut state and cancels any pending retry, so a later
                // error is treated as a new cut.
                svc.aJoue = true; svc.debutCoupure = 0L; svc.essai = 0; svc.relance?.cancel()
                svc.machine.reprise(); svc.appliquerAttente()
                svc.bascule.directJoue()
            }
            else -> Unit
        }
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        svc.appliquerAttente()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        EtatLecture.joue.value = isPlaying
        // Origine du départ différé = premier son entendu.
        if (isPlaying) DemarrageLecture.sonEntendu()
        if (isPlaying) {
            svc.episodes.blancs.guetter()
            svc.episodes.surSon()
        }
        // The start time of the next station is cleared once sound is actually heard.
        if (isPlaying && svc.debutSuivante > 0L) svc.debutSuivante = 0L
        // Mémorise la radio en cours d'écoute pour la collecte des titres.
        svc.getRadios().collecte.ecoutee = svc.stationCourante?.id
        svc.getRadios().collecte.lecture = isPlaying
    }

    override fun onTracksChanged(tracks: Tracks) {
        svc.episodes.surPistes(tracks)
        // Propage les caractéristiques du flux audio sélectionné
        // (codec / débit / fréquence / canaux) vers l'interface.
        val format = tracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
            .firstNotNullOfOrNull { group ->
                (0 until group.length).firstOrNull(group::isTrackSelected)?.let(group::getTrackFormat)
            }
        EtatLecture.flux.value = format?.let {
            InfosLecture.flux(
                it.sampleMimeType,
                it.codecs,
                (it.averageBitrate.takeIf { a -> a > 0 } ?: it.bitrate),
                it.sampleRate,
                it.channelCount,
                svc.player.currentMediaItem?.localConfiguration?.mimeType,
            )
        }
    }

    override fun onMetadata(metadata: Metadata) {
        val nomStation = svc.stationCourante?.nom.orEmpty()
        for (i in 0 until metadata.length()) {
            val entry = metadata[i]
            if (entry is IcyInfo) {
                // The raw ICY bytes are decoded as UTF-8 before ad detection.
                when (val pub = Publicites.icy(entry.title, entry.rawMetadata.toString(Charsets.UTF_8), nomStation)) {
                    is SignalPub.Debut -> svc.pubDetectee(pub.dureeMs, null, "ICY")
                    // An end signal is ignored unless an ad is currently being listened to.
                    SignalPub.Fin -> if (svc.machine.pubEnEcoute(svc.maintenantMs())) {
                        svc.machine.titreRecu(); svc.appliquerAttente()
                    }
                    null -> Unit
                }
            }
        }
        svc.suivi.metadonnees(metadata)
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Détection de pub HLS d'après les tags de la playlist.
        val manifest = svc.player.currentManifest as? HlsManifest ?: return
        // Without a cue signal, pubParCue keeps its previous value.
        val signal = Publicites.cueHls(manifest.mediaPlaylist.tags) ?: return
        val enEcoute = svc.machine.pubEnEcoute(svc.maintenantMs())
        if (signal.enPub && !enEcoute) svc.pubDetectee(signal.dureeMs, null, "HLS")
        else if (!signal.enPub && enEcoute && svc.pubParCue) {
            svc.machine.finPubAnnoncee(); svc.appliquerAttente()
        }
        svc.pubParCue = signal.enPub
    }

    override fun onPlayerError(error: PlaybackException) {
        svc.precharge.liberer()  // une erreur ne doit pas laisser un lecteur caché accroché
        if (MediaIdEmission.estEmission(svc.player.currentMediaItem?.mediaId)) {
            svc.episodes.noterErreur(error.errorCodeName, error.errorCode)
            EtatLecture.erreur.value =
                "Cet épisode ne peut pas être lu (${error.cause?.message ?: error.errorCodeName})."
            return
        }
        svc.suivi.suspendre()
        val station = svc.stationCourante
        // aJoue becomes true only on STATE_READY, so an error before any READY counts as a start
        // failure and shows a message instead of a retry.
        if (!svc.player.playWhenReady || station == null || !svc.aJoue) {
            // Échec au démarrage : pas d'écoute à couvrir, message d'erreur.
            EtatLecture.erreur.value =
                "Cette radio ne peut pas être lue par l'application (${error.cause?.message ?: error.errorCodeName}). " +
                "Vous pouvez la signaler depuis sa fiche."
            return
        }
        // Coupure pendant l'écoute : on note son début, on arme le son d'attente puis on relance.
        if (svc.debutCoupure == 0L) svc.debutCoupure = svc.maintenantMs()
        svc.machine.coupure(svc.debutCoupure)
        Log.i("AttenteMyMusic", "attente : coupure détectée (essai ${svc.essai}), son d'attente après le délai réglé")
        svc.appliquerAttente()
        // La bascule peut prendre en charge l'arrêt ; sinon on relance la lecture.
        val station2 = svc.stationCourante
        if (station2 == null) return
        if (svc.bascule.surArret(station2)) return
        svc.relancer()
    }
}
