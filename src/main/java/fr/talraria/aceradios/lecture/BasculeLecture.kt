package fr.talraria.aceradios.lecture

import androidx.media3.common.MediaItem

import fr.talraria.aceradios.coeur.ArretDirect
import fr.talraria.aceradios.coeur.BasculePlaylist
import fr.talraria.aceradios.coeur.EtatPlaylistProche
import fr.talraria.aceradios.coeur.Station

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Quand la radio en cours s'arrête, tente de basculer sur une playlist proche proposée par
 * [LectureService.propositions] ; si la bascule est impossible, on y renonce et le flux est relancé.
 */
internal class BasculeLecture(private val svc: LectureService) {

    private var essai: Job? = null
    private val bascule = BasculePlaylist()
    private val direct = ArretDirect()

    /** La radio courante joue : le suivi des arrêts du direct le note. */
    fun directJoue() {
        if (radioCourante()) direct.lecture()
    }

    /** Le lecteur se met en tampon alors que la radio jouait : on le traite comme un arrêt. */
    fun surTampon() {
        val station = svc.stationCourante ?: return
        // Buffering counts as a stop only once the radio has played, playback is still wanted and
        // the current item is the station's stream.
        if (svc.aJoue && svc.player.playWhenReady && radioCourante()) surArret(station)
    }

    private fun radioCourante(): Boolean {
        val id = svc.stationCourante?.id ?: return false
        // A playlist item has a different mediaId, so this is false while a nearby playlist is
        // playing.
        return svc.player.currentMediaItem?.mediaId == id
    }

    /**
     * Une radio vient de s'arrêter : si l'arrêt et le décrochage le permettent, on lance un essai de
     * playlist proche. Vrai quand un essai est déjà en cours ou vient d'être lancé.
     */
    fun surArret(station: Station): Boolean {
        // While an attempt is running, later stops report success without being passed to
        // direct.arret(), so one outage is counted only once.
        if (essai?.isActive == true) return true
        if (!direct.arret()) return false
        return surDecrochage(station)
    }

    private fun surDecrochage(station: Station): Boolean {
        if (essai?.isActive == true) return true
        // The clock is passed in seconds: 12500 ms becomes 12.5.
        if (!bascule.surDecrochage(svc.maintenantMs() / 1000.0)) return false
        // L'essai prend la main : la relance du flux en attente est annulée.
        svc.relance?.cancel()
        essai = svc.scope.launch { tenter(station) }
        return true
    }

    /** Nouvelle écoute : annule l'essai en cours et remet les suivis à zéro. */
    fun nouvelleEcoute() {
        essai?.cancel()
        direct.remettreAZero()
        bascule.nouvelleEcoute()
    }

    /** Transition vers le flux de la station courante : l'état de playlist proche est effacé. */
    fun surTransition(mediaId: String?) {
        // The state is cleared only when playback returns to the station's own stream, not on
        // moves between playlist items.
        if (mediaId == svc.stationCourante?.id) EtatLecture.playlistProche.value = null
    }

    private suspend fun tenter(station: Station) {
        if (!svc.propositions.disponible()) { renoncer(); return }
        val reponse = svc.propositions.proche(station)
        // L'utilisateur a pu changer de radio pendant la requête : l'essai ne vaut plus pour ce qui joue.
        if (svc.stationCourante?.id != station.id || !svc.player.playWhenReady) return
        if (!reponse.acceptee) { renoncer(); return }
        EtatLecture.playlistProche.value = EtatPlaylistProche(
            station.id,
            station.nom,
            reponse.nombreTrouves,
            System.currentTimeMillis() / 1000,
        )
    }

    /** Bascule impossible : on efface l'erreur et on relance le flux. */
    private fun renoncer() {
        bascule.marquerImpossible()
        EtatLecture.erreur.value = null
        if (svc.debutCoupure == 0L) svc.debutCoupure = svc.maintenantMs()
        svc.relancer()
    }
}
