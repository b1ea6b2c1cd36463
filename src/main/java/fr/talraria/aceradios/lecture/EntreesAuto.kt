package fr.talraria.aceradios.lecture

import android.os.Bundle
import android.util.Log

import androidx.media3.common.MediaItem

import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.Bibliotheque
import fr.talraria.aceradios.coeur.FavoriAJouer
import fr.talraria.aceradios.coeur.Noeud
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import fr.talraria.aceradios.emissions.ChoixTuile

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La **liste plate d'émissions** de l'auto ([emissions] : les groupes, puis les hors-groupes) et les
 * lancers « Mes podcasts » / « Mes favoris » ([resoudre]).
 */
internal class EntreesAuto(private val svc: LectureService) {

    /**
     * Groups come first, then the followed shows outside any group. Because `horsGroupes` excludes
     * grouped shows, none appears twice.
     */
    fun emissions(): List<Noeud> =
        (groupes() + horsGroupes()).map { emission ->
            Noeud(MediaIdEmission.pour(emission.id), Bibliotheque.court(emission.nom), null, true, false, emission.image)
        }

    /** Une émission par groupe, dans l'ordre des groupes. */
    private fun groupes(): List<Emission> {
        // Without a group service there are no groups, and every followed show is listed as
        // ungrouped.
        val svcGroupes = svc.radios.emissions.serviceGroupes
            ?: return emptyList()
        return svcGroupes.depot.etat.value.groupes.map { groupe ->
            svcGroupes.emission(groupe)
        }
    }

    /**
     * Les émissions suivies ([ChoixTuile.suivies]) qui n'appartiennent à aucun groupe.
     */
    private fun horsGroupes(): List<Emission> =
        ChoixTuile.suivies(svc.radios)
            .filter { emission -> svc.radios.emissions.serviceGroupes?.groupeDe(emission.id) == null }

    // Le lancer « Mes podcasts ».
    private val LancerPodcasts = "lancer-podcasts"

    // Le lancer « Mes favoris ».
    private val LancerFavoris = "lancer-favoris"

    suspend fun resoudre(demande: MediaItem): MediaItem? {
        // Une recherche vocale (mediaId vide) peut aussi désigner un lancer.
        val vocal = when {
            demande.mediaId == LancerPodcasts || demande.mediaId == LancerFavoris -> demande.mediaId
            // A voice search carries an empty mediaId. With no search query, `vocal` is null and
            // the request is not a launch, so `null` is returned.
            demande.mediaId.isEmpty() -> demande.requestMetadata.searchQuery?.let { Bibliotheque.entreeVocale(it) }
            else -> null
        } ?: return null
        // Anything that is not the podcasts launch, including a voice query that resolved to one,
        // is handled as the favourites launch.
        val estPodcasts = vocal == LancerPodcasts
        val app = svc.radios
        if (estPodcasts) {
            // Only the podcasts launch asks for a background refresh, before the decision and the
            // "already playing" check.
            app.emissions.mettreAJourEnFond()
        }
        // Le média en cours et l'état de lecture, lus sur le fil principal du Player.
        val (chaine, joue) = withContext(Dispatchers.Main) {
            svc.player.currentMediaItem?.mediaId to svc.player.isPlaying
        }
        // Garde « déjà en cours » : un lancer sur une source déjà en lecture ne relance rien, sinon la
        // file repart au début. On sort par une erreur de chargement.
        if (FavoriAJouer.dejaEnCours(estPodcasts, joue, chaine, app.reglages.favoris.value)) {
            val libelle = if (estPodcasts) "Mes podcasts" else "Mes favoris radios"
            Log.i("EntreesAuto", "$libelle joue déjà : rien n'est relancé")
            throw IOException("déjà en cours")
        }
        return if (estPodcasts) podcasts() else favoris()
    }

    /**
     * La décision de « Mes podcasts » : [ChoixTuile.decider] choisit, puis l'émission est résolue par
     * [LectureEmission.resoudre] ou la radio par [LectureService.resoudre]. Une erreur remonte à
     * l'appelant.
     */
    private suspend fun podcasts(): MediaItem? {
        val choix = ChoixTuile.decider(svc.radios)
        // Les extras qui désignent l'épisode voulu.
        val voulu = { id: String ->
            val bundle = Bundle()
            bundle.putString("episode_voulu", id)
            bundle
        }
        return when (choix) {
            is ChoixTuile.Reprise -> svc.episodes.resoudre(MediaIdEmission.pour(choix.emission.id), voulu(choix.proposition.episode.id))
            is ChoixTuile.Neuve -> svc.episodes.resoudre(MediaIdEmission.pour(choix.emission.id))
            is ChoixTuile.DernierParu -> svc.episodes.resoudre(MediaIdEmission.pour(choix.episode.emission.id), voulu(choix.episode.episode.id))
            is ChoixTuile.Radio -> svc.resoudre(MediaItem.Builder().setMediaId(choix.station.id).build())
            ChoixTuile.Rien -> {
                // The message is set for display before throwing, because the exception only stops
                // resolution.
                EtatLecture.erreur.value = "Aucun épisode à écouter : suivez une émission."
                throw IOException("aucun podcast")
            }
        }
    }

    /**
     * La décision de « Mes favoris » : la radio favorite disponible choisie par [FavoriAJouer], résolue
     * par [LectureService.resoudre]. « Aucune radio favorite disponible » remonte à l'appelant.
     */
    private suspend fun favoris(): MediaItem? {
        val app = svc.radios
        // Candidats = radios disponibles du dernier catalogue connu.
        app.catalogue.chargerCache()
        // With no loaded catalogue, or no available station, the candidate set is empty.
        val disponibles = app.catalogue.catalogue?.stations?.filter { it.disponible }?.map { it.id }?.toSet().orEmpty()
        val choisie = FavoriAJouer.choisir(app.reglages.ordreFavoris.value, app.reglages.recentes.value, disponibles)
        if (choisie == null) {
            // The message is set for display before throwing, because the exception only stops
            // resolution.
            EtatLecture.erreur.value = "Aucune radio favorite disponible : ajoutez-en depuis l'application."
            throw IOException("aucun favori")
        }
        return svc.resoudre(MediaItem.Builder().setMediaId(choisie).build())
    }

}
