package fr.talraria.aceradios.lecture

import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaMetadata
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.SessionCommand

import fr.talraria.aceradios.R
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.AffichageEnCours
import fr.talraria.aceradios.coeur.Annee
import fr.talraria.aceradios.coeur.Coeur
import fr.talraria.aceradios.coeur.EtatCoeur
import fr.talraria.aceradios.coeur.EtatMinuterie
import fr.talraria.aceradios.coeur.EtatPlaylistProche
import fr.talraria.aceradios.coeur.Jaquette
import fr.talraria.aceradios.coeur.LibellesPlaylistProche
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Minuterie
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TitrePrecharge
import fr.talraria.aceradios.coeur.emissions.CommandeEpisode
import fr.talraria.aceradios.coeur.emissions.CommandesNotification
import fr.talraria.aceradios.coeur.emissions.VitessesEmission
import fr.talraria.aceradios.coeur.grilles.AffichageGrille
import fr.talraria.aceradios.coeur.grilles.Diffusion

import kotlin.Triple

internal class NotificationLecture(private val svc: LectureService) {

    private var pubAffichee = false

    /** Dernier morceau affiché, pour pouvoir le remettre après une émission ou une pub. */
    var dernierAffichage: Triple<Station, Titre, Jaquette>? = null
        private set

    /** Dernière émission affichée dans le slot titre, pour ne pas le réécrire
     *  quand elle ne change pas. */
    private var emissionAffichee: Triple<String, Long, String>? = null

    /**
     * Notification MediaStyle. La ligne de texte reprend celle de base et y
     * ajoute, s'il y a lieu, la pub, la vitesse, la playlist proche,
     * l'attente et la minuterie.
     */
    fun fournisseur(): DefaultMediaNotificationProvider {
        val provider = object : DefaultMediaNotificationProvider(svc) {
            override fun getNotificationContentText(metadata: MediaMetadata): CharSequence? {
                val base = super.getNotificationContentText(metadata)
                val attente = (EtatLecture.attente.value as? AttenteCourante)
                    ?.credit?.takeIf { it.startsWith("En attente : ") }
                val minuterie = EtatLecture.minuterie.value as? EtatMinuterie
                val playlist = (EtatLecture.playlistProche.value as? EtatPlaylistProche)?.stationNom
                    ?.let(LibellesPlaylistProche::ligneNotification)
                // Vitesse de lecture, masquée à 1×.
                val vitesse = svc.episodes.vitesseCourante()
                    ?.takeIf { it != 1.0 }
                    ?.let(VitessesEmission::libelle)
                // Libellé de la pub condensée en cours.
                val pub = (EtatLecture.pubCondensee.value as? PubCondensee)?.libelle
                // With nothing extra to show, the default text is returned as is, even if null.
                if (minuterie == null && attente == null && playlist == null && vitesse == null && pub == null) return base
                // Order is base, ad, speed, nearby playlist, wait, timer, joined with " · ". A
                // blank base is dropped. For example, base "A" with ad label "P" gives "A · P".
                val autres = listOfNotNull(
                    base?.toString()?.takeIf(String::isNotBlank),
                    pub,
                    vitesse,
                    playlist,
                    attente,
                    minuterie?.let { Minuterie.libelle(it, svc.maintenantMs()) },
                )
                return autres.joinToString(" · ")
            }
        }
        // Without it the notification would use the library's default small icon.
        provider.setSmallIcon(R.drawable.ic_notification)
        return provider
    }

    /**
     * Boutons personnalisés de la session (notification et voiture) : les
     * commandes d'épisode, ou J'aime et Suivante sur un flux, plus la
     * minuterie si elle est réglée.
     */
    fun boutonsVoiture(): com.google.common.collect.ImmutableList<CommandButton> {
        // Un épisode : ses propres commandes, sans bouton J'aime.
        if (svc.episodes.enCours()) {
            val episode = com.google.common.collect.ImmutableList.builder<CommandButton>()
            // Flags, in order: an episode ad is known, a next item is offered, a condensed ad is
            // playing, and that ad is not a theme tune.
            for (commande in CommandesNotification.pourEpisode(
                EtatLecture.pubEpisode.value != null,
                svc.suivant.propose,
                EtatLecture.pubCondensee.value != null,
                (EtatLecture.pubCondensee.value as? PubCondensee)?.generique == false,
            )) {
                episode.add(
                    when (commande) {
                        CommandeEpisode.PASSER_PUB -> CommandButton.Builder()
                            .setDisplayName("Passer la pub")
                            .setIconResId(R.drawable.ic_pub)
                            .setSessionCommand(LectureService.PASSER_PUB)
                        CommandeEpisode.REECOUTER_PUB -> CommandButton.Builder()
                            .setDisplayName("↶ Réécouter")
                            .setIconResId(R.drawable.ic_pub)
                            .setSessionCommand(LectureService.REECOUTER_PUB)
                        CommandeEpisode.PAS_UNE_PUB -> CommandButton.Builder()
                            .setDisplayName("Ce n'est pas une pub")
                            .setIconResId(R.drawable.ic_pub)
                            .setSessionCommand(LectureService.PAS_UNE_PUB)
                        CommandeEpisode.SIGNALER_PUB -> CommandButton.Builder()
                            .setDisplayName("C'était une pub")
                            .setIconResId(R.drawable.ic_pub)
                            .setSessionCommand(LectureService.SIGNALER_PUB)
                        CommandeEpisode.AVANCER_30 -> CommandButton.Builder()
                            .setDisplayName("+${getRadios(svc).emissions.reglages.sautAvantS.value} s")
                            .setIconResId(R.drawable.ic_avancer_30)
                            .setSessionCommand(LectureService.AVANCER_30)
                        CommandeEpisode.EMISSION_SUIVANTE -> CommandButton.Builder()
                            .setDisplayName("Émission suivante")
                            .setIconResId(R.drawable.ic_suivante)
                            .setSessionCommand(LectureService.SUIVANTE)
                    }.build(),
                )
            }
            // An episode never gets the like button. The timer buttons are still appended.
            return avecMinuterie(episode.build())
        }

        // Null when the title is hidden. The like button then carries a null artist and title.
        val titre = (EtatLecture.titre.value as? TitreCourant)?.titre?.takeIf {
            (EtatLecture.affichage.value as AffichageEnCours).titreVisible(it.cle)
        }
        // The state is worked out from the visible title only, against the current list of liked
        // tracks.
        val etat = Coeur.etat(titre, getRadios(svc).aimes.liste.value)
        // Le morceau et la station accompagnent la commande.
        val args = Bundle().apply {
            putString("artiste", titre?.artiste)
            putString("titre", titre?.titre)
            putString("station", EtatLecture.titre.value?.stationId)
        }
        val boutons = com.google.common.collect.ImmutableList.builder<CommandButton>()
            .add(
                CommandButton.Builder()
                    .setDisplayName(if (etat == EtatCoeur.AIME) "Aimé" else "J'aime")
                    .setIconResId(if (etat == EtatCoeur.AIME) R.drawable.ic_coeur else R.drawable.ic_coeur_vide)
                    .setSessionCommand(SessionCommand(LectureService.AIMER.customAction, args))
                    .setEnabled(etat != EtatCoeur.INCONNU)
                    .build(),
            )
        if (svc.suivant.propose) {
            boutons.add(
                CommandButton.Builder()
                    .setDisplayName("Suivante")
                    .setIconResId(R.drawable.ic_suivante)
                    .setSessionCommand(LectureService.SUIVANTE)
                    .build(),
            )
        }
        return avecMinuterie(boutons.build())
    }

    /** Ajoute les deux commandes de minuterie si elle est réglée. */
    private fun avecMinuterie(
        boutons: com.google.common.collect.ImmutableList<CommandButton>,
    ): com.google.common.collect.ImmutableList<CommandButton> {
        // With no timer set, the list is returned unchanged. Otherwise the two timer buttons
        // always come last.
        val minuterie = EtatLecture.minuterie.value ?: return boutons
        return com.google.common.collect.ImmutableList.builder<CommandButton>()
            .addAll(boutons)
            .add(
                CommandButton.Builder()
                    .setDisplayName("${Minuterie.libelle(minuterie, svc.maintenantMs())} · +15 min")
                    .setIconResId(R.drawable.ic_minuterie)
                    .setSessionCommand(LectureService.MINUTERIE_PLUS)
                    .build(),
            )
            .add(
                CommandButton.Builder()
                    .setDisplayName("Annuler la minuterie")
                    .setIconResId(R.drawable.ic_minuterie_annuler)
                    .setSessionCommand(LectureService.MINUTERIE_ANNULER)
                    .build(),
            )
            .build()
    }

    /** Republie les boutons sur la session. */
    fun majBoutons() {
        // With no session, nothing is published.
        svc.session?.setCustomLayout(boutonsVoiture())
    }

    fun afficherJaquette(
        s: Station,
        t: Titre,
        j: Jaquette,
        anneeConnue: Int? = null,
    ) {
        val player = svc.player
        val index = player.currentMediaItemIndex
        val item = player.currentMediaItem ?: return
        // Only the item for this station is rewritten. A late result for another station is
        // dropped.
        if (item.mediaId != s.id) return
        // Stored before the visibility and emission checks, so restaurer can bring this track back
        // after an emission or an ad.
        dernierAffichage = Triple(s, t, j)

        // Titre masqué : rien à écrire.
        if (!(EtatLecture.affichage.value as AffichageEnCours).titreVisible(t.cle)) return

        // Une émission affichée sur cette station garde la main.
        if (EtatLecture.emission.value?.let { it.stationId == s.id && it.emission } == true) return

        val info = getRadios(svc).morceaux.infos(t.artiste, t.titre)
        // The year from the tracks lookup wins. anneeConnue is used only when that lookup gives no
        // year.
        val annee = info?.annee ?: anneeConnue
        val metadata = item.mediaMetadata.buildUpon()
            .setTitle(t.titre)
            .setArtist(t.artiste.ifEmpty { s.nom } + Annee.suffixe(annee))
            .setReleaseYear(annee)
            .setStation(s.nom)
            .setArtworkUri(j.url?.let(Uri::parse))
            .build()
        // The current item is rebuilt at its index with the new metadata. Its media id stays the
        // same.
        player.replaceMediaItem(index, item.buildUpon().setMediaMetadata(metadata).build())
    }

    /**
     * Affiche un titre préchargé, tant que la station en cours n'a pas
     * encore de titre courant.
     */
    fun afficherPrecharge(s: Station, p: TitrePrecharge) {
        // Seulement pour la station en cours de lecture.
        if (svc.player.currentMediaItem?.mediaId != s.id) return
        // In seconds, not milliseconds.
        val maintenant = System.currentTimeMillis() / 1000
        // Un titre déjà reçu pour cette station n'est pas remplacé.
        if ((EtatLecture.titre.value as? TitreCourant)?.stationId == s.id) return
        EtatLecture.titre.value = TitreCourant(s.id, p.titre, Methode.API, maintenant)
        OriginesTitres.noter(s.id, "precharge", null, listOf(p.titre.artiste, p.titre.titre).joinToString(" - "), p.titre.artiste, p.titre.titre)
        EtatLecture.jaquette.value = JaquetteCourante(s.id, p.titre.cle, p.jaquette)
        svc.suivi.memoriser(p.titre, p.jaquette)
        // The preloaded year is passed as the known year. A year from the tracks lookup still
        // takes precedence.
        afficherJaquette(s, p.titre, p.jaquette, p.annee)
    }

    /**
     * Affiche l'émission en cours (titre, animateur et horaire) à la place
     * du morceau.
     */
    fun afficherEmission(s: Station, d: Diffusion) {
        val player = svc.player
        val index = player.currentMediaItemIndex
        val item = player.currentMediaItem ?: return
        if (item.mediaId != s.id) return

        // Une pub affichée n'est pas remplacée.
        if (pubAffichee) return

        // Rien à faire si cette émission est déjà affichée.
        val cle = Triple(s.id, d.debut, d.titre)
        // The key is station id, start and title. Repeated calls for the same broadcast change
        // nothing. A new start or title rewrites the metadata.
        if (cle == emissionAffichee) return
        emissionAffichee = cle

        // An empty schedule becomes null and is dropped. With neither host nor schedule, the
        // station name is used. For example, host "X" with an empty schedule gives "X".
        val detail = listOfNotNull(d.animateur, AffichageGrille.horaire(d.debut, d.fin).ifEmpty { null })
            .joinToString(" · ")
            .ifEmpty { s.nom }

        item.mediaMetadata.buildUpon()
            .setTitle(d.titre)
            .setArtist(detail)
            .setSubtitle(detail)
            // Efface l'année du morceau précédent.
            .setReleaseYear(null)
            .setStation(s.nom)
            .setArtworkUri((d.image ?: s.logo)?.let(Uri::parse))
            .build()
            .let { m ->
                player.replaceMediaItem(index, item.buildUpon().setMediaMetadata(m).build())
            }
    }

    /**
     * Remet le titre en place au retour d'une émission, au lieu de laisser la
     * dernière diffusion là où elle était.
     */
    fun retablirTitre(s: Station) {
        // Reset before the ad check, so the next afficherEmission call writes again even if it is
        // the same emission.
        emissionAffichee = null
        if (pubAffichee) return
        if (svc.player.currentMediaItem?.mediaId != s.id) return
        restaurer(s)
    }

    /**
     * Ré-écrit le dernier morceau affiché sur le média ; à défaut, le nom de
     * la station.
     */
    private fun restaurer(station: Station) {
        val item = svc.player.currentMediaItem ?: return
        if (item.mediaId != station.id) return
        val enCours = dernierAffichage
            ?.takeIf { it.first.id == station.id && (EtatLecture.affichage.value as AffichageEnCours).titreVisible(it.second.cle) }
        if (enCours != null) {
            afficherJaquette(enCours.first, enCours.second, enCours.third)
        } else {
            // No remembered track for this station, or it is hidden: show the station name and
            // clear artist and subtitle.
            afficherStation(station, item.mediaMetadata.buildUpon().setTitle(station.nom).setArtist(null).setSubtitle(null))
        }
    }

    /** Complète les métadonnées avec la station et son logo, sans année. */
    private fun afficherStation(station: Station, base: MediaMetadata.Builder) {
        val player = svc.player
        val index = player.currentMediaItemIndex
        val item = player.currentMediaItem ?: return
        // The year is cleared so the one from a previous track does not stay on screen.
        base.setReleaseYear(null)
            .setStation(station.nom)
            .setArtworkUri(station.logo?.let(Uri::parse))
            .build()
            .let { m ->
                player.replaceMediaItem(index, item.buildUpon().setMediaMetadata(m).build())
            }
    }

    /**
     * Pendant une pub, affiche « Publicité » ; à la fin, remet l'émission en
     * cours ou le morceau.
     */
    fun afficherPub(aff: AffichageEnCours) {
        val station = svc.stationCourante ?: return
        // Only a change of ad state does anything. The flag is updated before the media item is
        // checked, so it follows the ad state even while another station's item is current.
        if (aff.pub == pubAffichee) return
        pubAffichee = aff.pub
        // With no current item for this station, nothing is written, but pubAffichee keeps the new
        // value.
        val item = svc.player.currentMediaItem?.takeIf { it.mediaId == station.id } ?: return
        if (aff.pub) {
            item.mediaMetadata.buildUpon()
                .setTitle("Publicité")
                .setArtist(station.nom)
                .setSubtitle(null)
                .let { afficherStation(station, it) }
        } else {
            // Fin de pub : on oublie son id.
            svc.pubs.pubId = null

            // Une émission en cours prime sur le dernier morceau diffusé.
            EtatLecture.emission.value
                ?.takeIf { it.stationId == station.id && it.emission }
                ?.diffusion
                ?.let {
                    // Cleared first because afficherEmission skips a key equal to
                    // emissionAffichee. The ad hid that emission, so it must be written again.
                    // pubAffichee is already false here, so that call does not stop at its ad
                    // check.
                    emissionAffichee = null
                    afficherEmission(station, it)
                    return
                }
            restaurer(station)
        }
    }

}
