/*
 * Sets the audio-focus policy between the radio player and the other app. MachineRelais keeps one
 * state, and each event method returns the single ActionRelais the player must carry out; Fondu
 * gives the volume along a fade. A normal run is prendreLaMain giving DemanderFocus, focusAccorde
 * giving FonduEntrant(1000), focusPerdu giving FonduSortant(1000), fonduSortantTermine giving
 * Pause, then focusRegagne giving FonduEntrant. Any event out of order yields Rien and leaves the
 * state unchanged.
 */
package fr.talraria.contrat.mymusic1

/**
 * Ce que le relais demande au lecteur de la radio. Les fondus durent [FonduEntrant.dureeMs] ou
 * [FonduSortant.dureeMs] millisecondes.
 */
sealed class ActionRelais {
    object Rien : ActionRelais()
    object DemanderFocus : ActionRelais()
    object Pause : ActionRelais()
    object AbandonnerFocus : ActionRelais()
    data class FonduEntrant(val dureeMs: Long) : ActionRelais()
    data class FonduSortant(val dureeMs: Long) : ActionRelais()
}

/**
 * La politique du relais entre la radio et myMusic autour du focus audio : la radio demande le
 * focus pour jouer et entre en fondu ; quand myMusic (ou un autre) prend le focus, elle sort en
 * fondu puis se met en pause ; le focus regagné, elle revient en fondu.
 */
class MachineRelais {

    private enum class Etat { ARRETE, DEMANDE, ACTIF, SORTANT, PERDU }

    private var etat = Etat.ARRETE

    /** La lecture veut jouer : demande le focus, sauf si elle l'a déjà ou l'attend. */
    fun prendreLaMain(): ActionRelais {
        // Calling again while the request is pending or focus is held asks for nothing, so
        // repeated play requests never stack focus requests.
        if (etat == Etat.DEMANDE || etat == Etat.ACTIF) return ActionRelais.Rien
        etat = Etat.DEMANDE
        return ActionRelais.DemanderFocus
    }

    fun focusAccorde(): ActionRelais {
        if (etat != Etat.DEMANDE) return ActionRelais.Rien
        etat = Etat.ACTIF
        return ActionRelais.FonduEntrant(FONDU_ENTRANT_MS)
    }

    /** Focus refusé : la lecture s'arrête sans focus à rendre. */
    fun focusRefuse() {
        // A refusal in any other state is ignored and nothing is returned, since no action is
        // needed.
        if (etat == Etat.DEMANDE) etat = Etat.ARRETE
    }

    fun focusPerdu(): ActionRelais {
        if (etat != Etat.ACTIF) return ActionRelais.Rien
        etat = Etat.SORTANT
        return ActionRelais.FonduSortant(FONDU_SORTANT_MS)
    }

    /** Le fondu sortant fini, la radio se met en pause en gardant sa demande de focus. */
    fun fonduSortantTermine(): ActionRelais {
        if (etat != Etat.SORTANT) return ActionRelais.Rien
        etat = Etat.PERDU
        return ActionRelais.Pause
    }

    fun focusRegagne(): ActionRelais {
        // Regaining focus in the middle of a fade-out, from SORTANT, skips the pause and fades
        // straight back in.
        if (etat != Etat.SORTANT && etat != Etat.PERDU) return ActionRelais.Rien
        etat = Etat.ACTIF
        return ActionRelais.FonduEntrant(FONDU_ENTRANT_MS)
    }

    /** La lecture s'arrête : le focus demandé ou tenu est rendu. */
    fun arreter(): ActionRelais {
        // Stopping from any state other than ARRETE, including a pending request, gives the focus
        // back.
        if (etat == Etat.ARRETE) return ActionRelais.Rien
        etat = Etat.ARRETE
        return ActionRelais.AbandonnerFocus
    }

    companion object {
        const val FONDU_ENTRANT_MS = 1000L
        const val FONDU_SORTANT_MS = 1000L
    }
}

/** Un fondu linéaire de [dureeMs] commencé à [debut] (horloge en millisecondes), montant ou descendant. */
class Fondu(val dureeMs: Long, val montant: Boolean, val debut: Long) {

    /** Le volume, entre 0 et 1, à l'instant [t]. */
    fun volume(t: Long): Float {
        // Progress is clamped to 0..1. With dureeMs 1000 and debut 5000, t 5250 gives 0.25, so the
        // volume is 0.25 rising or 0.75 falling. A zero or negative duration jumps straight to the
        // end.
        val avance = if (dureeMs <= 0) 1f else ((t - debut).toFloat() / dureeMs).coerceIn(0f, 1f)
        return if (montant) avance else 1f - avance
    }

    /**
     * With dureeMs 0 the fade is finished as soon as t reaches debut.
     */
    fun termine(t: Long): Boolean = t - debut >= dureeMs
}
