package fr.talraria.aceradios.reveil

import android.content.Context
import androidx.core.content.edit

/**
 * Le réglage du réveil, gardé dans les préférences. On indique l'heure elle-même, pas un
 * décalage : le prochain déclenchement est calculé à partir d'elle (voir [Reveil.planifier]).
 */
data class ReglageReveil(
  val actif: Boolean = false,
  val heure: Int = 7,
  val minute: Int = 0,
  /** L'émission voulue ; vide, on rejoue la dernière écoutée ([Reveil.station]). */
  val stationId: String = "",
) {
  fun ecrire(c: Context) {
    // commit = false saves the write in the background; these keys must stay the same as those
    // read in lire.
    c.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).edit(commit = false) {
      putBoolean("actif", actif)
      putInt("heure", heure)
      putInt("minute", minute)
      putString("station", stationId)
    }
  }

  companion object {
    private const val FICHIER = "reveil"

    /**
     * A missing key gives the constructor default, and a null station becomes empty.
     */
    fun lire(c: Context): ReglageReveil =
        c.getSharedPreferences(FICHIER, Context.MODE_PRIVATE).run {
          ReglageReveil(
              actif = getBoolean("actif", false),
              heure = getInt("heure", 7),
              minute = getInt("minute", 0),
              stationId = getString("station", "") ?: "",
          )
        }
  }
}
