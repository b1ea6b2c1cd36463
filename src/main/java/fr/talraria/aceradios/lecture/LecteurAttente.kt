package fr.talraria.aceradios.lecture

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import fr.talraria.aceradios.coeur.SonAttente
import fr.talraria.aceradios.coeur.SonsAttente
import fr.talraria.aceradios.donnees.StockSons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Le lecteur du son d'attente : un [ExoPlayer] à part du lecteur radio, qui joue le son choisi en
 * boucle, l'ouvre en fondu au démarrage et le fond à zéro avant de l'arrêter. Pas de focus audio.
 */
class LecteurAttente(
  context: Context,
  private val scope: CoroutineScope,
  private val sons: StockSons,
) {
  private val lecteur =
    ExoPlayer.Builder(context)
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA)
          .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
          .build(),
        false, // le son d'attente ne réclame pas le focus
      )
      .build()
      .apply {
        repeatMode = Player.REPEAT_MODE_ONE
        volume = 0f
      }

  private var fondu: Job? = null
  private var preparation: Job? = null

  /** Le son en cours, ou nul si rien ne joue. */
  var son: SonAttente? = null
    private set

  val joue: Boolean
    get() = son != null

  /** Démarre le son choisi en fondu ; rien s'il joue déjà ou si aucun son ne correspond au choix. */
  fun demarrer(choix: String, volume: Float, surCredit: (String) -> Unit) {
    // son is only set once the file is ready, so a start still in preparation must also block a
    // second call.
    if (joue || preparation?.isActive == true) return
    val attente = SonsAttente.choisir(sons.sons.value, choix) ?: return
    preparation = scope.launch {
      // With no file, nothing plays and son stays null, so a later call can try again.
      val fichier = sons.fichier(attente) ?: return@launch
      son = attente
      surCredit(attente.credit)
      lecteur.repeatMode = Player.REPEAT_MODE_ONE
      lecteur.setMediaItem(MediaItem.fromUri(Uri.fromFile(fichier)))
      lecteur.prepare()
      // Starting from silence even if an earlier fade-out was cut off partway.
      lecteur.volume = 0f
      lecteur.play()
      fondre(volumeCible = volume, dureeMs = 800)
    }
  }

  /** Règle le volume, sauf pendant un fondu. Sans effet si rien ne joue. */
  fun volume(v: Float) {
    // Values set during a fade are dropped; the fade ends at the volume given to demarrer.
    if (joue && fondu?.isActive != true) lecteur.volume = v
  }

  /**
   * Arrête le son d'attente : il s'efface en fondu sur [dureeMs] puis le lecteur s'arrête.
   * Aucun effet si rien ne joue.
   */
  fun arreter(dureeMs: Long) {
    // Cancelled first, so a pending start cannot begin playing after this stop.
    preparation?.cancel()
    if (!joue) return
    // joue turns false at once; a start during the fade-out cancels it through fondre, so stop()
    // is skipped.
    son = null
    fondu?.cancel()
    fondu = scope.launch { fondreVers(0f, dureeMs); lecteur.stop() }
  }

  private fun fondre(volumeCible: Float, dureeMs: Long) {
    fondu?.cancel()
    fondu = scope.launch { fondreVers(volumeCible, dureeMs) }
  }

  /** Fond vers [cible] sur [dureeMs], un pas toutes les 50 ms. */
  private suspend fun fondreVers(cible: Float, dureeMs: Long) {
    val depart = lecteur.volume
    // 800 ms gives 16 steps of 50 ms; under 50 ms still gives one step.
    val pas = (dureeMs / 50).coerceAtLeast(1)
    for (i in 1..pas) {
      lecteur.volume = depart + (cible - depart) * i / pas
      delay(50)
    }
    // Sets the exact target after the last step.
    lecteur.volume = cible
  }

  /** Libère le lecteur. */
  fun liberer() {
    fondu?.cancel()
    preparation?.cancel()
    lecteur.release()
  }
}
