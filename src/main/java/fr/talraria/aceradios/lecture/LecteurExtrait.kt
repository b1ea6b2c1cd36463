package fr.talraria.aceradios.lecture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.extraits.Extrait
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lecteur d'extraits audio d'une webradio.
 *
 * Contrairement au direct (streaming), un extrait est un simple fichier local lu via un [MediaPlayer]. Pas de
 * service de fond, une seule source audible à la fois. Le [enCours] expose l'identifiant de l'extrait joué (ou
 * `null`) pour afficher la bonne icône sans lire le fichier dans le composable.
 */
object LecteurExtrait {

    private val _enCours = MutableStateFlow<String?>(null)

    /** Identifiant de l'extrait en cours de lecture, ou `null` si rien ne joue. */
    val enCours: StateFlow<String?> = _enCours.asStateFlow()

    private var lecteur: MediaPlayer? = null

    private var gestionnaire: AudioManager? = null
    private var focus: AudioFocusRequest? = null

    /** Demande le focus audio avant de lire, pour avoir le son et s'arrêter si l'audio est pris ailleurs. */
    private fun demanderFocus(context: Context): AudioAttributes {
        // Application context, so this singleton never holds an Activity.
        val appli = context.applicationContext
        val attributs = attributsMedia()
        val am = appli.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val requete = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributs)
            .setOnAudioFocusChangeListener { changement ->
                // Focus repris durablement (une autre appli a pris la main) → on coupe notre extrait.
                if (changement == AudioManager.AUDIOFOCUS_LOSS) arreter()
            }
            .build()
        am.requestAudioFocus(requete)
        gestionnaire = am
        focus = requete
        return attributs
    }

    /**
     * Joue ou arrête l'extrait [e] (bascule) : tape le même bouton pour arrêter la lecture en cours. Aucun effet
     * si le fichier de l'extrait est absent.
     */
    fun basculer(context: Context, e: Extrait) {
        if (_enCours.value == e.id) arreter() else lire(context, e)
    }

    private fun attributsMedia(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

    fun lire(context: Context, e: Extrait) {
        // Releases any previous player and focus first, so at most one extract plays. Even when
        // the file is missing, nothing is left playing and enCours is back at null.
        arreter()
        val fichier = context.radios.extraits.fichier(e)
        if (!fichier.isFile) return

        val attributs = demanderFocus(context)
        val mp = MediaPlayer()
        lecteur = mp
        // Set before prepare so that a throw below goes through arreter and enCours returns to
        // null.
        _enCours.value = e.id
        try {
            mp.setAudioAttributes(attributs)
            mp.setDataSource(fichier.absolutePath)
            mp.setOnCompletionListener { arreter() }
            mp.setOnErrorListener { _, _, _ ->
                arreter()
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            mp.prepare()
            mp.start()
        } catch (e: Throwable) {
            // Fichier corrompu / illisible : on nettoie et on ne lève pas (l'écran reste utilisable).
            arreter()
        }
    }

    /** Arrête la lecture en cours et libère le lecteur (et l'état « en cours » repasse à `null`). */
    fun arreter() {
        lecteur?.let {
            // stop throws IllegalStateException on a player that never reached the prepared state,
            // such as after a failed prepare. It is swallowed so that release still runs.
            try {
                it.stop()
            } catch (_: Throwable) {
            }
            it.release()
        }
        lecteur = null
        // Focus is given back with the same request object it was taken with.
        focus?.let { gestionnaire?.abandonAudioFocusRequest(it) }
        focus = null
        _enCours.value = null
    }
}
