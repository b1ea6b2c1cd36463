package fr.talraria.aceradios.lecture

import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommands
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.CommandesContenu
import fr.talraria.aceradios.coeur.SuivantPropose
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Pilote le bouton « suivant » du notificateur. Réagit à chaque changement de
 * ce qui en décide (favorites, catalogue, émissions suivies, reportes, file
 * d'écoute) et publie les commandes disponibles aux contrôleurs connectés.
 */
class SuivantLecture(private val svc: LectureService) {

    /// Dernier état d'affichage réellement publié au notificateur (anti-rebond).
    @Volatile
    var propose: Boolean = false
        private set

    /// Dernier état de présence publié au notificateur (anti-rebond) — vrai
    /// tant qu'une radio joue (pas une émission).
    @Volatile
    var direct: Boolean = false
        private set

    /// Câble les déclencheurs de mise à jour sur le scope du service.
    fun demarrer() {
        // Changement de favorites, de catalogue ou d'émissions suivies → MAJ.
        svc.scope.launch {
            // drop(1) skips the value the flow replays on collection, so starting up does not
            // trigger a redundant update.
            getRadios(svc).reglages.favoris.drop(1).collect { maj() }
        }
        svc.scope.launch {
            getRadios(svc).catalogue.etat.drop(1).collect { maj() }
        }
        svc.scope.launch {
            // Only a change in the number of followed shows triggers an update, not edits within
            // the list.
            getRadios(svc).suivisEmissions.suivis
                .map { it.size }.distinctUntilChanged().drop(1)
                .collect { maj() }
        }
        // Reportes et file d'écoute — même schéma :
        // état booléen (en avoir ou pas), anti-rebond compris.
        svc.scope.launch {
            getRadios(svc).reportes.liste
                .map { it.isNotEmpty() }.distinctUntilChanged().drop(1)
                .collect { maj() }
        }
        svc.scope.launch {
            getRadios(svc).fileEcoute.file
                .map { it.isNotEmpty() }.distinctUntilChanged().drop(1)
                .collect { maj() }
        }
    }

    /** Met à jour disponibilité ET bouton du notificateur (anti-rebond). */
    fun maj() {
        val nouveau = calculer()
        val nouvelleDirect = radioEnDirect()
        // Nothing is re-sent to controllers when neither state changed, so repeated triggers cost
        // only the computation.
        if (nouveau == propose && nouvelleDirect == direct) return
        propose = nouveau
        // propose and direct must be stored before building the commands, because
        // commandesJoueur() and commandesSession() read these fields rather than the new locals.
        direct = nouvelleDirect
        EtatLecture.suivant.value = nouveau
        // EtatLecture is updated even without a session; only the controller publication is
        // skipped.
        val s = svc.session ?: return
        val joueur = commandesJoueur()
        val session = commandesSession()
        for (c in s.connectedControllers) {
            s.setAvailableCommands(c, session, joueur)
        }
        svc.majBoutons()
    }

    /// Vrai si c'est une radio (pas une émission) qui passe à l'instant.
    private fun radioEnDirect(): Boolean {
        val item = svc.player.currentMediaItem ?: return false
        // Une émission n'est pas un flux de radio en direct.
        if (MediaIdEmission.estEmission(item.mediaId)) return false
        // Checked before the catalogue so the current station counts as live even when the
        // catalogue is not loaded yet (catalogue null gives false below).
        if (svc.stationCourante?.id == item.mediaId) return true
        return getRadios(svc).catalogue.catalogue?.station(item.mediaId) != null
    }

    /** Vrai si une « suivante » peut être proposée. */
    private fun calculer(): Boolean {
        val item = svc.player.currentMediaItem ?: return false
        // Mode émission : dispo si plus d'une émission est suivie, OU qu'une
        // entrée attend dans la file d'écoute, OU qu'un épisode est reporté.
        if (MediaIdEmission.estEmission(item.mediaId)) {
            return getRadios(svc).emissions.nombreSuivies() > 1 ||
                !getRadios(svc).fileEcoute.file.value.isEmpty() ||
                !getRadios(svc).reportes.liste.value.isEmpty()
        }
        // Without a loaded catalogue, no next radio is ever proposed.
        val cat = getRadios(svc).catalogue.catalogue ?: return false
        // Favorites dont la station est disponible dans le catalogue.
        val fav = getRadios(svc).reglages.favoris.value
        // Favourites missing from the catalogue or unavailable are left out of dispo, while fav is
        // passed whole.
        val dispo = fav.filterTo(HashSet()) { cat.station(it)?.disponible == true }
        // Station de référence : la station courante du service, à défaut le
        // média joué.
        val stationCourante = svc.stationCourante?.id ?: item.mediaId
        return SuivantPropose.radio(fav, dispo, stationCourante)
    }

    /** État des commandes de lecture offertes (autorisations globales). */
    fun commandesJoueur(): Player.Commands {
        val b = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
        // With no next proposal, both next commands are withdrawn so controllers grey the button
        // out.
        if (!propose) {
            b.removeAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
        }
        // Sauts et déplacements retirés quand le contenu joué ne les autorise pas.
        if (!CommandesContenu.sautsAnnonces(direct)) {
            b.removeAll(
                Player.COMMAND_SEEK_BACK,
                Player.COMMAND_SEEK_FORWARD,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            )
        }
        return b.build()
    }

    /** État des boutons personnalisés offerts (disponibilité dynamique). */
    fun commandesSession(): SessionCommands {
        val b = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            .add(LectureService.AIMER)
            .add(LectureService.ECOUTER_FAVORIS)
            .add(LectureService.REVEIL)
            .add(LectureService.ECOUTER_EPISODE)
            .add(LectureService.AVANCER_30)
            .add(LectureService.PASSER_PUB)
            .add(LectureService.SIGNALER_PUB)
            .add(LectureService.REECOUTER_PUB)
            .add(LectureService.PAS_UNE_PUB)
            .add(LectureService.PLUS_TARD)
            .add(LectureService.MINUTERIE_PLUS)
            .add(LectureService.MINUTERIE_ANNULER)
        // SUIVANTE is offered only while a next item can be proposed, matching the player
        // commands.
        if (propose) b.add(LectureService.SUIVANTE)
        return b.build()
    }
}
