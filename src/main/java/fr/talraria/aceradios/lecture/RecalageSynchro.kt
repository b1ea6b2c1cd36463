package fr.talraria.aceradios.lecture

import androidx.media3.common.Player
import fr.talraria.aceradios.coeur.emissions.synchro.PodcastsSynchro

/** Recale la position du player selon la synchro des podcasts, une fois le média prêt. */
object RecalageSynchro {

    fun surPret(player: Player, synchro: PodcastsSynchro) {
        val item = player.currentMediaItem ?: return
        val cle = item.mediaMetadata.extras?.getString("cle_url") ?: return
        // Durée inconnue tant qu'elle n'est pas positive : pas de recalage.
        val duree = player.duration.takeIf { it > 0L } ?: return
        // A null result from recalage means no seek, and the position stays where it is.
        synchro.recalage(cle, duree, player.currentPosition)?.let { player.seekTo(it) }
    }
}
