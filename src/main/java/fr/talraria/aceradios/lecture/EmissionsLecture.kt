/*
 * Follows the program schedule of the station being listened to and publishes the current program
 * in EtatLecture.emission. demarrer needs a rule for the station, opens and loads the schedule
 * store, then combines stored schedules, the recognised title and the playing flag. Through
 * collectLatest, any change in these cancels the running loop and starts it again. Each pass
 * computes a state with EmissionEnCours, publishes it, then sleeps until that state's next
 * deadline. arreter cancels the job and clears the published program.
 */
package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.ReconnaissanceManuelle
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.EmissionEcoutee
import fr.talraria.aceradios.coeur.grilles.EmissionEnCours
import fr.talraria.aceradios.coeur.grilles.EtatEmission
import fr.talraria.aceradios.coeur.grilles.SemaineType
import fr.talraria.aceradios.radios
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Suit la grille des émissions de la station écoutée et publie l'émission courante.
 */
class EmissionsLecture(private val svc: LectureService) {

    private var station: Station? = null
    // Instant (en secondes) du début de l'écoute.
    private var debutEcoute = 0L
    private fun maintenant() = System.currentTimeMillis() / 1000
    private var tache: Job? = null

    fun demarrer(s: Station) {
        // Stops any earlier job first, so only one loop publishes at a time.
        arreter()
        val depot = svc.radios.grilles
        // A station without a rule is not followed, but the earlier tracking has still been
        // stopped and cleared.
        val regle = depot.regle(s) ?: return
        station = s
        debutEcoute = maintenant()
        depot.ouvrir(s)
        tache = svc.scope.launch {
            depot.charger()
            combine(depot.gardes, EtatLecture.titre, EtatLecture.joue) { gardes, titre, joue ->
                Triple(gardes[s.id], titre, joue)
            }.collectLatest { (garde, titre, joue) ->
                while (true) {
                    val now = maintenant()
                    // The week is used only when the stored schedule comes from this rule's
                    // source; otherwise it is null.
                    val semaine = garde?.takeIf { it.source == regle.nom }?.semaine
                    val diffusion = SemaineType.enCours(semaine, now)
                    // Titre reconnu de cette station, qui n'est pas l'émission elle-même.
                    val emissionApp = titre
                        ?.takeIf {
                            it.stationId == s.id &&
                                !ReconnaissanceManuelle.titreInconnu(it.titre, s.nom) &&
                                !EmissionEnCours.titreEstEmission(it.titre.artiste, it.titre.titre, diffusion)
                        }
                    // Sans fin connue, le titre est réputé durer 15 minutes après sa réception.
                    val finMusique = emissionApp?.let { (it.titre.fin ?: it.recuLe + 900L) }
                    val enCours = emissionApp != null &&
                        EmissionEnCours.titreEnCours(emissionApp.titre.fin, emissionApp.recuLe, now)
                    // The start is clamped to the present, so a title whose end is now+120 counts
                    // as starting now.
                    val debutMusique = emissionApp?.let { (it.titre.fin ?: it.recuLe).coerceAtMost(now) }
                    val titreDepuis = EmissionEnCours.depuisTitre(debutMusique, debutEcoute, now)
                    val e = EmissionEnCours.etat(regle.nature, semaine, enCours, titreDepuis, finMusique, now)
                    publier(s, e, joue)
                    // Réveil à la prochaine échéance, ou dans une heure à défaut (au moins une seconde).
                    delay(((e.prochaine ?: now + 3600L) - now).coerceAtLeast(1L) * 1000)
                }
            }
        }
    }

    fun arreter() {
        tache?.cancel(); tache = null
        station = null
        EtatLecture.emission.value = null
    }

    private fun publier(s: Station, e: EtatEmission, joue: Boolean) {
        // The emission flag is true only when the display asks for a program and a broadcast
        // exists.
        val nouveau = EmissionCourante(s.id, e.diffusion,
            e.affichage.emission && e.diffusion != null, parlee = e.affichage.parlee)
        // The previous value is read before it is overwritten, so the title can be restored when
        // the program display ends.
        val ancien = EtatLecture.emission.value
        EtatLecture.emission.value = nouveau
        // Consigne l'émission écoutée, seulement pendant la lecture.
        e.diffusion?.takeIf { joue }?.let { d ->
            svc.radios.grilles.noterEmission(EmissionEcoutee(
                s.id, d.debut, d.fin, d.titre, d.animateur, d.image, d.lien))
        }
        // Otherwise the title notification is restored only if the previous state showed a program
        // for this same station.
        if (nouveau.emission && e.diffusion != null) svc.notification.afficherEmission(s, e.diffusion)
        else if (ancien?.emission == true && ancien.stationId == s.id) svc.notification.retablirTitre(s)
    }
}
