package fr.talraria.aceradios.ui

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import fr.talraria.aceradios.BuildConfig

/**
 * Consigne dans logcat (tag `MesureOuverture`), une seule fois, le temps mis par [ecran] pour
 * devenir prêt, mesuré depuis sa première composition. Sans effet hors build de débogage.
 *
 * [pret] : l'écran tient-il un contenu réel ? [detail] : précision à ajouter à la ligne -- lue au
 * moment où l'écran devient prêt.
 */
@Composable
fun MesureOuverture(ecran: String, pret: Boolean, detail: () -> String) {
    // BuildConfig.DEBUG is fixed per build, so this early return never changes the remember calls
    // between recompositions.
    if (!BuildConfig.DEBUG) return
    // Kept across recompositions; elapsedRealtime is monotonic, so wall-clock changes cannot skew
    // the measure.
    val t0 = remember { SystemClock.elapsedRealtime() }
    // Le prêt peut être observé sur plusieurs recompositions : on ne consigne qu'une fois.
    val fait = remember { booleanArrayOf(false) }
    // Relaunched only when pret changes; fait blocks a second log if pret goes true, false, then
    // true.
    LaunchedEffect(pret) {
        if (pret && !fait[0]) {
            fait[0] = true
            Log.i("MesureOuverture", "$ecran prêt en ${SystemClock.elapsedRealtime() - t0} ms (${detail()})")
        }
    }
}
