package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.AffichageGrille
import fr.talraria.aceradios.coeur.grilles.Diffusion
import fr.talraria.aceradios.coeur.grilles.SemaineType
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.radios
import kotlinx.coroutines.delay

/** Charge la grille de la station. */
@Composable
fun OuvertureGrille(s: Station) {
    val radios = LocalContext.current.radios
    LaunchedEffect(s.id) { radios.grilles.ouvrir(s) }
}

/**
 * Heure courante (en secondes), remise à jour à la prochaine bascule donnée par [prochaine], et au
 * plus tard une heure après. [cle] relance l'ordonnancement quand la grille arrive.
 */
@Composable
fun horlogeGrille(cle: Any?, prochaine: (Long) -> Long?): Long {
    val maintenant = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    val a = maintenant.longValue
    // Writing the new time changes a, which restarts this effect and schedules the next wake-up.
    LaunchedEffect(a, cle) {
        val t = prochaine(a)
        // Waits until the next switch, capped at one hour: a=1000, t=1600 waits 600 s; no t waits
        // 3600 s; t at or before a still waits 1 s.
        delay(((minOf(t ?: (a + 3600), a + 3600) - a).coerceAtLeast(1)) * 1000)
        maintenant.longValue = System.currentTimeMillis() / 1000
    }
    return a
}

/**
 * L'émission présumée en cours, s'il y a une grille. [z] indique que cette station est lue : l'écran
 * retient alors l'émission captée dans [EtatLecture]. Sinon, la grille résout l'émission sous l'horloge.
 */
@Composable
fun emissionAffichee(s: Station, cours: InfosEnCours?, z: Boolean): Diffusion? {
    val emission by EtatLecture.emission.collectAsStateWithLifecycle()
    val radios = LocalContext.current.radios
    val grille = remember(s.id) { radios.grilles.regle(s) }
    val gardes by radios.grilles.gardes.collectAsStateWithLifecycle()
    // La garde ne vaut que si elle provient de la grille courante ; l'horloge se cale sur la fin
    // de l'émission en cours.
    val semaine = grille?.let { g -> gardes[s.id]?.takeIf { it.source == g.nom }?.semaine }
    // Called before the early return so the clock keeps its state while no grid exists.
    val maintenant = horlogeGrille(semaine) { a -> SemaineType.enCours(semaine, a)?.fin }
    grille ?: return null
    // A played station shows only the captured broadcast, null unless its emission flag is set.
    return if (z && emission?.stationId == s.id) emission?.takeIf { it.emission }?.diffusion
    // Avec des infos en cours, aucune émission n'est tirée de la grille.
    else if (cours != null) null
    // Seules les grilles dont l'affichage montre l'émission en donnent une.
    else if (!AffichageGrille.affichage(grille.nature, false, null).emission) null
    else SemaineType.enCours(semaine, maintenant)
}

/**
 * Empty hours are dropped; with no animateur either, the result is empty.
 */
fun sousTitreEmission(d: Diffusion): String =
    listOfNotNull(d.animateur, AffichageGrille.horaire(d.debut, d.fin).ifEmpty { null }).joinToString(" · ")

/** Indique si l'émission captée sur [s] est une tranche parlée. */
@Composable
fun trancheParlee(s: Station): Boolean {
    val emission by EtatLecture.emission.collectAsStateWithLifecycle()
    return emission?.stationId == s.id && emission?.parlee == true
}
