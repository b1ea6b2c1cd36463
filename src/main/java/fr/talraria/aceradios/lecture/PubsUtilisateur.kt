package fr.talraria.aceradios.lecture

import androidx.media3.common.C
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.EmpreinteFichier
import fr.talraria.aceradios.coeur.emissions.FichierVise
import fr.talraria.aceradios.coeur.emissions.PlageNotee
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.PorteePubNotee
import fr.talraria.aceradios.coeur.emissions.PubsGardees
import fr.talraria.aceradios.coeur.emissions.SourcePub
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pubs notées par l'utilisateur sur l'épisode EN COURS.
 *
 * Une plage notée est toujours ajoutée aux plages de l'épisode ; elle n'est gardée pour le fichier
 * que si sa portée ([PubsGardees.portee]) est [PorteePubNotee.CE_FICHIER].
 *
 * Le fichier est identifié par son empreinte : durée du player, plus la taille du fichier en cache
 * ou, à défaut, l'URL http(s) du média. Sans durée connue, il n'y a pas d'empreinte.
 */
internal class PubsUtilisateur(private val svc: LectureService, private val pubs: PubsEpisode) {

    private var annulable: Job? = null  // fenêtre d'annulation après une pub notée
    private var rappel: Job? = null     // chargement des pubs gardées à l'ouverture de l'épisode

    /** Affiche le fichier visé puis charge les pubs gardées de ce fichier une fois sa durée connue.
     *  Annulé par [arreter] au changement d'épisode. */
    fun demarrer(episode: String?) {
        // Cancels the previous episode's loading and undo timer, and clears what is shown, before
        // anything is loaded for this one.
        arreter()
        if (episode == null) return
        rappel = svc.scope.launch {
            // La durée du fichier n'existe qu'une fois le player prêt : petite attente. Si elle
            // n'arrive jamais, on ne charge rien.
            val emp = empreinte(episode) ?: return@launch
            // Duration is shown in seconds with one decimal, for example 123456 ms becomes
            // 1234.56, rounds to 1235, then 123.5 s.
            EtatLecture.fichierVise.value = FichierVise(
                (emp.dureeMs / 100.0).roundToLong() / 10.0,
                emp.tailleOctets)
            // Rend visibles les zones déjà gardées pour CE fichier.
            val hits = svc.radios.emissions.pubsGardees?.pour(episode, emp) ?: emptyList()
            // Ranges kept for another fingerprint of the same episode are not loaded here.
            if (hits.isNotEmpty()) pubs.ajouterPlages(hits.map { it.enPlage() })
        }
    }

    /** Annule le chargement en cours et la proposition d'annulation. */
    fun arreter() {
        rappel?.cancel()
        rappel = null
        annulable?.cancel()
        annulable = null
        EtatLecture.pubNotee.value = null
        EtatLecture.fichierVise.value = null
    }

    /** Enregistre une pub entre [debutMs] et [finMs]. Gardée pour le fichier si sa portée est
     *  [PorteePubNotee.CE_FICHIER] ; ajoutée dans tous les cas aux plages de l'épisode, avec une
     *  proposition d'annulation. */
    suspend fun noter(episode: String, debutMs: Long, finMs: Long): PorteePubNotee {
        // Sans empreinte (durée inconnue), rien n'est gardé pour le fichier.
        val emp = empreinte(episode, attente = false)
        val portee = PubsGardees.portee(emp)
        // The scope is returned even without a fingerprint, but a range is stored for the file
        // only when the scope is CE_FICHIER and a fingerprint exists.
        if (emp != null && portee == PorteePubNotee.CE_FICHIER) {
            svc.radios.emissions.pubsGardees?.ajouter(episode, emp, PlageNotee(debutMs, finMs))
        }
        // The range is added to the episode in every case, whatever its scope.
        pubs.ajouterPlages(listOf(PlageNotee(debutMs, finMs).enPlage()))
        proposerAnnulation(debutMs)
        return portee
    }

    /** Retire la zone utilisateur dont le début est [debutMs], aussi des pubs gardées pour le
     *  fichier si elle y figure. */
    fun retirer(debutMs: Long) {
        val episode = pubs.cle() ?: return
        // Uses no waiting. If the duration is unknown now, any copy kept for the file stays, and
        // only the episode range is removed.
        empreinteSansAttente(episode)?.let { svc.radios.emissions.pubsGardees?.retirer(episode, it, debutMs) }
        pubs.retirerPlage(debutMs, SourcePub.UTILISATEUR)
        // The undo offer is cleared only if it points at this same range.
        if (EtatLecture.pubNotee.value == debutMs) EtatLecture.pubNotee.value = null
    }

    /** Propose l'annulation de la pub notée [debutMs] pendant [AFFICHAGE_MS]. */
    private fun proposerAnnulation(debutMs: Long) {
        EtatLecture.pubNotee.value = debutMs
        // Only one undo timer runs at a time, and each new note restarts the 30 s window.
        annulable?.cancel()
        annulable = svc.scope.launch {
            delay(AFFICHAGE_MS)
            // Leaves alone any offer for another range made since this timer started.
            if (EtatLecture.pubNotee.value == debutMs) EtatLecture.pubNotee.value = null
        }
    }

    private fun PlageNotee.enPlage() = PlagePub(debutMs, finMs, SourcePub.UTILISATEUR)

    private companion object {
        const val AFFICHAGE_MS = 30_000L  // fenêtre d'annulation après une pub notée
        const val ATTENTE_ESSAIS = 50     // × 200 ms : attente de la durée du player
    }

    /** Empreinte du fichier de l'épisode [episode], avec une courte attente de la durée du player
     *  si [attente] (sinon un seul essai). */
    private suspend fun empreinte(episode: String, attente: Boolean = true): EmpreinteFichier? {
        // With waiting, this makes up to 50 tries with 49 pauses of 200 ms, about 9.8 s. Without
        // waiting, it makes one try and never pauses.
        var essais = if (attente) ATTENTE_ESSAIS else 1
        while (true) {
            empreinteSansAttente(episode)?.let { return it }
            if (--essais <= 0) return null
            delay(200)
        }
    }

    /** Empreinte immédiate : null tant que la durée du player est inconnue. */
    private fun empreinteSansAttente(episode: String): EmpreinteFichier? {
        val dureeMs = svc.player.duration.takeIf { it > 0L && it != C.TIME_UNSET } ?: return null
        // Le fichier de cet épisode sur l'appareil s'il est présent (taille), sinon l'URL du média.
        svc.radios.emissions.cache?.fichierSon(episode)?.let {
            return EmpreinteFichier(dureeMs, tailleOctets = it.length())
        }
        val url = svc.player.currentMediaItem?.localConfiguration?.uri
            ?.takeIf { it.scheme == "http" || it.scheme == "https" }?.toString()
        // If the media URI is not http or https, the fingerprint holds only the duration.
        return EmpreinteFichier(dureeMs, adresse = url)
    }
}
