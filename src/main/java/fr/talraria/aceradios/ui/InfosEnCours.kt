package fr.talraria.aceradios.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.coeur.SourceJaquette
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.lecture.EtatLecture

import kotlinx.coroutines.delay

/**
 * Le titre courant présenté dans l’interface : identité, pochette et état du décompte.
 */
data class InfosEnCours(
    val artiste: String,
    val titre: String,
    val pochette: String?,
    /** La fin du morceau n’est pas connue : le décompte s’inscrit en chronomètre. */
    val dureeInconnue: Boolean = false,
    /** Le titre a été reconnu à l’écoute. */
    val reconnu: Boolean = false,
    /** Le titre est le dernier connu : sa fin n’est pas calée, il peut être déjà fini. */
    val dernier: Boolean = false,
) {
    /** La jaquette affichée : la pochette du titre. */
    val jaquette: String? get() = pochette
}

/**
 * Le morceau affiché, en une vérité unique pour la liste et le bandeau.
 *
 * 1) Le titre signalé par la lecture de cette station gagne ;
 *    la jaquette extraite n’intervient que si elle décrit ce même morceau.
 * 2) Sinon, la fiche de la station fournit le morceau en cours.
 * 3) Sinon, l’historique officiel décide.
 * Hors programme déclaré ou pendant une publicité : rien n’est annoncé.
 */
@Composable
fun enCoursDe(s: Station, modele: RadiosViewModel, enLecture: Boolean): InfosEnCours? {
  val lecture by EtatLecture.titre.collectAsStateWithLifecycle()
  val jaquetteExtraite by EtatLecture.jaquette.collectAsStateWithLifecycle()
  val titres by modele.titresFiche.collectAsStateWithLifecycle()
  val hors by EtatLecture.affichage.collectAsStateWithLifecycle()

  /**
   * A title from playback counts only while this station is playing and the playback state names
   * this same station; otherwise the station sheet and then the official history decide.
   */
  val icy = (lecture?.takeIf { it.stationId == s.id && enLecture }?.titre)
  // Hors programme déclaré ou publicité : le lecteur est muet, l’écran suit.
  if (enLecture && (hors.pub || (icy != null && !hors.titreVisible(icy.cle)))) return null
  if (icy != null) {
    // Une jaquette n’est adoptée que pour ce même morceau ; le logo de la station ne
    // se promeut pas en jaquette.
    val jaquette = jaquetteExtraite?.takeIf { it.stationId == s.id && it.cle == icy.cle }?.jaquette
    val ctx = LocalContext.current
    val radios = ctx.getRadios()
    val epinglees by radios.reglages.pochetteRadioStations.collectAsStateWithLifecycle()
    // A station listed in pochetteRadioStations never gets a per-track artwork URL, so url stays
    // null for it.
    val url = if (s.id !in epinglees) {
      (if (jaquette != null && jaquette.source != SourceJaquette.LOGO) jaquette.url else null)
        // À défaut, la pochette du titre, sauf si elle est exclue pour ce morceau.
        ?: icy.pochette?.takeUnless { radios.baseAce.exclueSite(icy.artiste, icy.titre, it) }
    } else null
    val officiel = lecture?.methode == Methode.OFFICIEL
    // Kept in seconds like debut and fin, and remembered so the periodic refresh survives
    // recomposition.
    val horloge = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Pour un titre officiel, l’horloge est rafraîchie toutes les 30 s.
    LaunchedEffect(officiel) {
      // Keyed on officiel: when it turns false the loop ends and the clock keeps its last value.
      while (officiel) {
        delay(30_000L)
        horloge.longValue = System.currentTimeMillis() / 1000
      }
    }
    val maintenant = horloge.longValue
    val dureeInconnue = if (officiel && icy.debut != null) {
      val t0 = icy.debut!!
      // Without fin, duree stays null; for example debut 1000 and fin 1210 give 210.
      val duree = icy.fin?.let { (it - icy.debut!!).toInt() }
      // A one-entry history reuses titreCourant; a false second value means the end is not pinned,
      // so a stopwatch is shown.
      !HistoriqueOfficiel.titreCourant(
        listOf(HistoriqueOfficiel.Entree(t0, icy.artiste, icy.titre, duree = duree)), maintenant
      ).second
    } else false
    return InfosEnCours(icy.artiste, icy.titre, url,
      dureeInconnue = dureeInconnue,
      reconnu = lecture?.methode == Methode.RECONNU)
  }
  val radios = LocalContext.current.getRadios()
  val etatsOff by radios.officiel.etats.collectAsStateWithLifecycle()
  val pochetteEpinglee by radios.reglages.pochetteRadioStations.collectAsStateWithLifecycle()
  fun pochette(url: String?) = if (s.id !in pochetteEpinglee) url else null
  val fiche = titres?.takeIf { it.stationId == s.id }?.donnees
  /**
   * The station sheet outranks the official history and never sets dureeInconnue.
   */
  fiche?.enCours?.let {
    return InfosEnCours(it.artiste, it.titre, pochette(it.pochette))
  }
  val entrees = etatsOff[s.id]?.entrees
  if (entrees != null) {
    // The clock is read only at composition here; no timer refreshes this branch.
    val (e, calee) = HistoriqueOfficiel.titreCourant(entrees, System.currentTimeMillis() / 1000)
    if (e != null) return InfosEnCours(e.artiste, e.titre, pochette(e.pochette),
      dureeInconnue = !calee, dernier = !calee)
  }
  return null
}
