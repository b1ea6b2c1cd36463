/*
 * Builds the French strings for an emission's screen. etat turns a CopieFlux's verification
 * timestamps and state into a sentence dated in Paris time (day/month from epoch seconds).
 * restants turns the count from ChoixEpisode.restants into a phrase chosen by the follow mode.
 */
package fr.talraria.aceradios.coeur.emissions

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Les libellés de l'écran d'une émission. */
object LibellesEmission {
    /** Le jour de vérification (jour/mois), toujours à l'heure de Paris. */
    private val JOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM")
        .withZone(ZoneId.of("Europe/Paris"))

    /** L'état de vérification d'une copie, daté. */
    fun etat(c: CopieFlux): String {
        // A verifieLe of zero or below means no dated verification, so no date is shown and a
        // positive echecLe alone selects the unreachable message.
        if (c.verifieLe <= 0L) {
            return when {
                c.echecLe > 0L -> "Flux injoignable pour l'instant."
                else -> "Pas encore vérifiée."
            }
        }
        val date = JOUR.format(Instant.ofEpochSecond(c.verifieLe))
        return when (c.etat) {
            EtatFlux.VIDE -> "Vérifiée le $date : le flux ne contient aucun épisode."
            EtatFlux.REGLES_TROP_STRICTES -> "Vérifiée le $date : aucun épisode ne passe le tri."
            EtatFlux.INJOIGNABLE -> "Flux injoignable pour l'instant."
            else -> {
                // For example, 1 gives "1 épisode gardé" and 3 gives "3 épisodes gardés", while 0
                // reads "0 épisode gardé".
                val gardes = c.gardes.size.let { "$it épisode${if (it > 1) "s gardés" else " gardé"}" }
                val ecartes = if (c.ecartes > 0)
                    ", ${c.ecartes} écarté${if (c.ecartes > 1) "s" else ""}" else ""
                val assoupli = if (c.assouplies) " (tri assoupli)" else ""
                "Vérifiée le $date : $gardes$ecartes$assoupli"
            }
        }
    }

    /** Le nombre d'épisodes restant à écouter, selon le mode de suivi de l'émission. */
    fun restants(s: SuiviEmission, gardes: List<Episode>): String {
        val reste = ChoixEpisode.restants(s, gardes)
        return when {
            // When the mode does not chain episodes, only whether anything remains matters, not
            // how many.
            !s.mode.enchaine -> if (reste > 0) "Dernier épisode disponible" else "Aucun épisode disponible"
            reste == 0 -> "Rien de nouveau à écouter"
            else -> "$reste épisode${if (reste > 1) "s" else ""} à écouter"
        }
    }
}
