package fr.talraria.aceradios.lecture

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import fr.talraria.aceradios.getRadios

/**
 * Pilotage du service de lecture par sa session média. Chaque ordre connecte un MediaController
 * éphémère et le relâche après quelques secondes. Les callbacks du futur restent sur le thread
 * qui le termine (MoreExecutors.directExecutor).
 */
object LancerRadio {
    /**
     * Lance la station indiquée, avec son nom et son logo tirés du catalogue s'il est chargé.
     *
     * [fondu] : envoie d'abord la commande REVEIL au service.
     */
    fun ecouter(c: Context, stationId: String, fondu: Boolean = false) {
        agir(c) { ctl ->
            if (fondu) ctl.sendCustomCommand(LectureService.REVEIL, Bundle.EMPTY)
            // While the catalogue is not loaded, title and artwork stay null and the station is
            // still played by its id.
            val station = getRadios(c).catalogue.catalogue?.station(stationId)
            ctl.setMediaItem(
                MediaItem.Builder()
                    .setMediaId(stationId)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(station?.nom)
                            .setArtworkUri(station?.logo?.let(Uri::parse))
                            .build(),
                    )
                    .build(),
            )
            ctl.prepare()
            ctl.play()
        }
    }

    /** Bascule lecture / pause. À l'arrêt : relance la dernière station mémorisée. */
    fun basculer(c: Context) = agir(c) { ctl ->
        when {
            // Paused with an item resumes it; with no item, ecouter opens its own separate
            // controller.
            ctl.playWhenReady -> ctl.pause()
            ctl.currentMediaItem != null -> ctl.play()
            else -> getRadios(c).reglages.derniere.value
                ?.let { ecouter(c, it.id) }
        }
    }

    /** Passe au favori suivant. */
    fun favoriSuivant(c: Context) = agir(c, ordre = {
        it.sendCustomCommand(LectureService.ECOUTER_FAVORIS, Bundle.EMPTY)
    })

    private fun agir(c: Context, ordre: (MediaController) -> Unit) {
        val appli = c.applicationContext
        val token = SessionToken(
            appli,
            ComponentName(appli, LectureService::class.java),
        )
        val futur = MediaController.Builder(appli, token).buildAsync()
        futur.addListener(
            {
                // If connecting to the session fails, the order is dropped without any error.
                val ctl = runCatching { futur.get() }.getOrNull() ?: return@addListener
                // An exception thrown by the order is swallowed, and the release below is still
                // scheduled.
                runCatching { ordre(ctl) }
                // Relâche la connexion après un court délai.
                Handler(Looper.getMainLooper()).postDelayed(
                    { MediaController.releaseFuture(futur) },
                    3_000L,
                )
            },
            MoreExecutors.directExecutor(),
        )
    }
}
